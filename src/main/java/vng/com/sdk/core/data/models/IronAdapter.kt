/*
 * An IronSource mediation adapter the game adds: its tag and the meta data it sets.
 */
package vng.com.sdk.core.data.models

interface IronAdapter {
    fun getTag(): String
    fun defineMetaData(): Map<String, Any>? = null
    fun defineMetaDataList(): Map<String, Any>? = null
}
