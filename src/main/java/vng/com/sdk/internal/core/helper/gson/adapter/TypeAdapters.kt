/*
 * The SDK's gson adapters: lenient booleans and strings (servers send "1", 1, "true"), the user
 * model, Kotlin classes rebuilt through their constructor when a non-null field came back null,
 * null-safe reading of the rest, and the fields never written.
 */
package vng.com.sdk.internal.core.helper.gson.adapter

import android.os.Parcelable
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.lang.reflect.Modifier
import java.lang.reflect.Type
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.enums.LoginType

/** true, 1, "true", "1" (any case) read as true; anything else as false. */
class BooleanTypeAdapter : TypeAdapter<Boolean>() {
    override fun write(out: JsonWriter, value: Boolean?) {
        if (value == null) out.nullValue() else out.value(value)
    }

    override fun read(input: JsonReader): Boolean? = when (input.peek()) {
        JsonToken.NULL -> input.nextNull().let { null }
        JsonToken.BOOLEAN -> input.nextBoolean()
        JsonToken.NUMBER -> input.nextDouble() != 0.0
        JsonToken.STRING -> input.nextString().trim().let { it.equals("true", ignoreCase = true) || it == "1" }
        else -> input.skipValue().let { false }
    }
}

/** Numbers and booleans read as their text. */
class StringTypeAdapter : TypeAdapter<String>() {
    override fun write(out: JsonWriter, value: String?) {
        if (value == null) out.nullValue() else out.value(value)
    }

    override fun read(input: JsonReader): String? = when (input.peek()) {
        JsonToken.NULL -> input.nextNull().let { null }
        JsonToken.BOOLEAN -> input.nextBoolean().toString()
        JsonToken.NUMBER, JsonToken.STRING -> input.nextString()
        else -> input.skipValue().let { null }
    }
}

/** The user model; a missing login type reads as UNKNOWN. */
class UserInfoTypeAdapter : JsonSerializer<UserInfo>, JsonDeserializer<UserInfo> {
    private val gson = Gson()

    override fun serialize(src: UserInfo, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        gson.toJsonTree(src)

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): UserInfo {
        val user = gson.fromJson(json, UserInfo::class.java)
        @Suppress("SENSELESS_COMPARISON")
        if (user.loginType == null) user.loginType = LoginType.UNKNOWN
        return user
    }
}

/** Wraps the adapter of each concrete Kotlin class in a [ConstructorFillingAdapter]. */
class ConstructorFillingAdapterFactory : TypeAdapterFactory {
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val raw = type.rawType
        if (!raw.isAnnotationPresent(Metadata::class.java) || raw.isEnum || raw.isInterface ||
            Modifier.isAbstract(raw.modifiers) || raw.name.startsWith("kotlin.")
        ) return null
        @Suppress("UNCHECKED_CAST")
        val delegate = gson.getDelegateAdapter(this, type) as TypeAdapter<Any?>
        @Suppress("UNCHECKED_CAST")
        return ConstructorFillingAdapter(delegate, type) as TypeAdapter<T>
    }
}

/** Reads and writes JSON null as null for every other type. */
class NullableTypeAdapterFactory : TypeAdapterFactory {
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> =
        gson.getDelegateAdapter(this, type).nullSafe()
}

/** Leaves out delegated-property holders and Parcelable creators. */
class GsonExclusionStrategy : ExclusionStrategy {
    override fun shouldSkipField(f: FieldAttributes): Boolean =
        f.name.endsWith("\$delegate") || Parcelable.Creator::class.java.isAssignableFrom(f.declaredClass)

    override fun shouldSkipClass(clazz: Class<*>): Boolean = false
}
