/*
 * Receives the store products asked for; an empty list when none could be had.
 */
package vng.com.sdk.core.interfaces

import vng.com.sdk.core.data.models.SkuDetails

/**
 * Product list listener
 */
interface ProductListListener {
    fun onFinished(products: List<SkuDetails>?)
}
