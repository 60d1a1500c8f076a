/*
 * What the game asks to buy: the store item, the game's own transaction id and the account, server
 * and role it is for.
 */
package vng.com.sdk.core.data.models

/**
 * Information of one payment
 */
class PaymentInfo {
    var userID: String? = null
    var serverID: String? = null
    var roleID: String? = null

    /**
     * Store product id
     */
    var itemID: String? = null

    /**
     * Transaction id of the game
     */
    var appTransID: String? = null

    /**
     * Extra data returned with the payment result
     */
    var addInfo: String? = null
}
