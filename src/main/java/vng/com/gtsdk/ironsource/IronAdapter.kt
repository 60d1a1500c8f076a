/*
 * Old IronSource adapter model: a tag and its meta data; toNewIronAdapter gives the PASS one.
 */
package vng.com.gtsdk.ironsource

open class IronAdapter(val tag: String, val metaData: Map<String, Any>? = null) {

    fun toNewIronAdapter(): vng.com.sdk.core.data.models.IronAdapter {
        val old = this
        return object : vng.com.sdk.core.data.models.IronAdapter {
            override fun getTag(): String = old.tag
            override fun defineMetaData(): Map<String, Any>? = old.metaData
        }
    }
}
