/*
 * One store product as the store lists it. The class is open, so Java listeners can take
 * List<? extends SkuDetails>.
 */
package vng.com.sdk.core.data.models

/**
 * Product details from the store
 */
open class SkuDetails(
    /**
     * Product id
     */
    val sku: String,
    /**
     * Price as the store formats it for display
     */
    val price: String,
    /**
     * Price in millionths of the currency unit, as text; null when the store gives none
     */
    val priceMicros: String?,
    /**
     * ISO 4217 currency code
     */
    val currency: String
)
