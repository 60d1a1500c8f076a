/*
 * Deserializes a boot-info response, then gives each login-channel item a button mode based on its
 * priority group. Items are sorted by priority and then order, and grouped by priority in that
 * sorted order. Each group's size and position decide the mode, which is written onto the item
 * objects themselves, so the returned object is the parsed one, changed in place.
 */
package vng.com.sdk.internal.core.helper.gson.adapter

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import vng.com.sdk.internal.core.data.models.ItemData
import vng.com.sdk.internal.core.data.models.LoginButtonMode
import vng.com.sdk.internal.core.domain.remote.responses.BootInfoResponse
import vng.com.sdk.internal.core.enums.LoginType

class OrderedBootInfoResponseAdapter : JsonDeserializer<BootInfoResponse> {
    /**
     * This instance leaves out this adapter and the nullable factory. Parsing here is therefore
     * reflective and never calls back into deserialize for the same type.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Boolean::class.javaPrimitiveType, BooleanTypeAdapter())
        .registerTypeAdapter(Boolean::class.javaObjectType, BooleanTypeAdapter())
        .registerTypeAdapter(Boolean::class.java, BooleanTypeAdapter())
        .registerTypeAdapter(String::class.java, StringTypeAdapter())
        .registerTypeAdapterFactory(ConstructorFillingAdapterFactory())
        .setExclusionStrategies(GsonExclusionStrategy())
        .create()

    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): BootInfoResponse {


        val bootInfo = gson.fromJson<BootInfoResponse>(
            json,
            typeOfT
        )  // Sử dụng gson riêng thay vì context.deserialize để tránh lặp lại
        // With no login channel, or no items, the response is returned as parsed and no button
        // mode is set.
        bootInfo.getLoginChannel()?.let { loginChannel ->


            val sortedItemData =
                loginChannel.items?.sortedWith { a, b -> compareItemData(a, b) }
                    ?.groupBy { it.priority }?.values?.toList()
            val map = hashMapOf<LoginButtonMode, List<LoginType>>()
            // Example: items B(priority 1, order 1), A(priority 1, order 2) and C(priority 2,
            // GUEST) form the groups [[B, A], [C]]. B and A become SHORT, or SHORT_WITHOUT_TEXT if
            // APPLE. C becomes DIM, since it is a lone guest in the last group. Groups of three or
            // more items keep the mode they were parsed with.
            sortedItemData?.forEachIndexed { index, items ->
                when (items.size) {
                    1 -> {
                        // A lone GUEST in any group other than the last one goes through the map
                        // lookup like any other item, with LONG as the fallback.
                        if (items[0].loginType == LoginType.GUEST && index == sortedItemData.size - 1) {
                            items[0].buttonMode = LoginButtonMode.DIM
                        } else {
                            items[0].buttonMode = map.entries.firstOrNull { element ->
                                element.value.any { it == items[0].loginType }
                            }?.key ?: LoginButtonMode.LONG
                        }
                    }

                    2 -> items.forEach {
                        it.buttonMode = map.entries.firstOrNull { element ->
                            element.value.any { type -> type == it.loginType }
                        }?.key ?: when (it.loginType) {
                            LoginType.APPLE -> LoginButtonMode.SHORT_WITHOUT_TEXT
                            else -> LoginButtonMode.SHORT
                        }
                    }
                }
            }
        }


        return bootInfo
    }

    /**
     * Sorts by priority first and breaks ties by order, so groupBy sees each priority's items in
     * ascending order.
     */
    private fun compareItemData(a: ItemData, b: ItemData): Int {
        val priorityComparison = a.priority.compareTo(b.priority)
        return if (priorityComparison == 0) {
            a.order.compareTo(b.order)
        } else {
            priorityComparison
        }
    }
}
