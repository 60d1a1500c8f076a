/*
 * Does the same button-mode assignment as the response adapter, but for a BootInfo model. The
 * object is parsed with a private Gson. Its login-channel items are then sorted by priority and
 * order and split into priority groups. Each item's buttonMode is set in place, based on the size
 * of its group and on whether that group comes last.
 */
package vng.com.sdk.internal.core.helper.gson.adapter

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.data.models.ItemData
import vng.com.sdk.internal.core.data.models.LoginButtonMode
import vng.com.sdk.internal.core.enums.LoginType

class OrderedBootInfoAdapter : JsonDeserializer<BootInfo> {
    /**
     * Registering this deserializer here would make the inner fromJson call back into deserialize
     * without end, so it is left out, along with the nullable factory.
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
    ): BootInfo {
        val bootInfo =
            gson.fromJson<BootInfo>(
                json,
                typeOfT
            )  // Sử dụng gson riêng thay vì context.deserialize để tránh lặp lại
        // A null loginChannel or a null items list leaves every buttonMode as parsed.
        bootInfo.loginChannel?.let { loginChannel ->


            val sortedItemData =
                loginChannel.items?.sortedWith { a, b -> compareItemData(a, b) }
                    ?.groupBy { it.priority }?.values?.toList()
            val map = hashMapOf<LoginButtonMode, List<LoginType>>()
            // index counts priority groups, not items, so index == size - 1 means the group with
            // the highest priority value present.
            sortedItemData?.forEachIndexed { index, items ->
                when (items.size) {
                    1 -> {
                        if (items[0].loginType == LoginType.GUEST && index == sortedItemData.size - 1) {
                            items[0].buttonMode = LoginButtonMode.DIM
                        } else {
                            items[0].buttonMode =
                                map.entries.firstOrNull { element ->
                                    element.value.any { it == items[0].loginType }
                                }?.key ?: LoginButtonMode.LONG
                        }
                    }

                    // In a two-item group with an APPLE item and one other, APPLE becomes
                    // SHORT_WITHOUT_TEXT and the other becomes SHORT, unless a map entry lists
                    // that login type.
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
     * Sorts by ascending priority, with order breaking ties. Items that compare equal keep their
     * parsed order, because sortedWith is stable.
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
