/*
 * Gives the SDK one shared Gson setup and wraps its serialize and deserialize calls so that
 * failures reach callers as a single error type. Both instances register the same boolean, string,
 * user-info and boot-info adapters, the two factories and the exclusion strategy, so compact and
 * pretty output follow the same rules. Every toJson and fromJson call goes through gson(). Only
 * toJsonPretty uses the pretty instance, and it never throws. Boot-info types are handed to the
 * ordered adapters, which parse with their own smaller Gson and then assign button modes.
 */
package vng.com.sdk.internal.core.helper.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.Reader
import java.lang.reflect.Type
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.domain.remote.responses.BootInfoResponse
import vng.com.sdk.internal.core.enums.ErrorType
import vng.com.sdk.internal.core.exceptions.ErrorExceptions
import vng.com.sdk.internal.core.helper.extensions.logError
import vng.com.sdk.internal.core.helper.gson.adapter.BooleanTypeAdapter
import vng.com.sdk.internal.core.helper.gson.adapter.ConstructorFillingAdapterFactory
import vng.com.sdk.internal.core.helper.gson.adapter.GsonExclusionStrategy
import vng.com.sdk.internal.core.helper.gson.adapter.NullableTypeAdapterFactory
import vng.com.sdk.internal.core.helper.gson.adapter.OrderedBootInfoAdapter
import vng.com.sdk.internal.core.helper.gson.adapter.OrderedBootInfoResponseAdapter
import vng.com.sdk.internal.core.helper.gson.adapter.StringTypeAdapter
import vng.com.sdk.internal.core.helper.gson.adapter.UserInfoTypeAdapter

object GsonUtils {
    /**
     * Built once when the object is first used and then reused for every conversion, since a built
     * Gson can be shared across threads. The boolean adapter is registered under both the
     * primitive and the boxed class, so fields of either kind are read through it.
     */
    private val _gson =GsonBuilder()
        .registerTypeAdapter(Boolean::class.javaPrimitiveType, BooleanTypeAdapter())
        .registerTypeAdapter(Boolean::class.javaObjectType, BooleanTypeAdapter())
        .registerTypeAdapter(Boolean::class.java, BooleanTypeAdapter())
        .registerTypeAdapter(String::class.java, StringTypeAdapter())
        .registerTypeAdapter(UserInfo::class.java, UserInfoTypeAdapter())
        .registerTypeAdapter(BootInfoResponse::class.java, OrderedBootInfoResponseAdapter())
        .registerTypeAdapter(BootInfo::class.java, OrderedBootInfoAdapter())
        .registerTypeAdapterFactory(ConstructorFillingAdapterFactory())
        .registerTypeAdapterFactory(NullableTypeAdapterFactory())
        .setExclusionStrategies(GsonExclusionStrategy())
        .create()

    /**
     * Has the same registrations as _gson plus pretty printing. A change to one list must be
     * copied to the other, or pretty output will stop matching the compact form.
     */
    private val _prettyGson =GsonBuilder()
        .setPrettyPrinting()
        .registerTypeAdapter(Boolean::class.javaPrimitiveType, BooleanTypeAdapter())
        .registerTypeAdapter(Boolean::class.javaObjectType, BooleanTypeAdapter())
        .registerTypeAdapter(Boolean::class.java, BooleanTypeAdapter())
        .registerTypeAdapter(String::class.java, StringTypeAdapter())
        .registerTypeAdapter(UserInfo::class.java, UserInfoTypeAdapter())
        .registerTypeAdapter(BootInfoResponse::class.java, OrderedBootInfoResponseAdapter())
        .registerTypeAdapter(BootInfo::class.java, OrderedBootInfoAdapter())
        .registerTypeAdapterFactory(ConstructorFillingAdapterFactory())
        .registerTypeAdapterFactory(NullableTypeAdapterFactory())
        .setExclusionStrategies(GsonExclusionStrategy())
        .create()

    /**
     * This method serializes the specified object into its equivalent Json representation.
     * The type of the specified object is taken from `getClass()`, which loses the generic
     * type information because the Type is erased during compile-time.
     *
     * @param src the object for which Json representation is to be created
     * @return Json representation of src.
     */
    fun <T> toJson(src: T): String {
        return try {
            gson().toJson(src)
        }catch (e: Exception){
            // Any exception from Gson, such as a failing field adapter, is rethrown as a
            // GSON_PARSE error that keeps the original as its cause, so callers only need to catch
            // one type.
            throw  ErrorExceptions.createException(ErrorType.GSON_PARSE, cause = e)
        }
    }

    fun <T> toJsonPretty(src: T): String {
        // Unlike toJson, this catches every Throwable, logs it and returns an empty string, so a
        // failure here never reaches the caller.
        return try {
            _prettyGson.toJson(src)
        }catch (t: Throwable){
            t.logError()
            ""
        }
    }

    /**
     * This method deserializes the specified Json into an object of the specified class. It is not
     * suitable to use if the specified class is a generic type since it will not have the generic
     * type information because of the Type Erasure feature of Java. For the cases when the object
     * is of generic type, use the overload taking a [Type].
     *
     * @param json    the string from which the object is to be deserialized
     * @param classOfT the class of T
     * @return an object of type T from the string. Returns `null` if `json` is `null`
     * or if `json` is empty.
     */
    fun <T> fromJson(json: String?, classOfT: Class<T>): T? {
        return try {
            gson().fromJson(json, classOfT)
        }
        catch (e: Exception){
            // A malformed string arrives here as Gson's syntax exception and is wrapped as
            // GSON_PARSE. A null or empty string returns null and never reaches this branch.
            throw  ErrorExceptions.createException(ErrorType.GSON_PARSE, cause = e)
        }
    }

    /**
     * Use this overload for generic targets, passing the type from a TypeToken, because a Class
     * cannot carry type arguments.
     */
    fun <T> fromJson(json: String?, typeOfT: Type): T? {
        return try {
            gson().fromJson<T>(json, typeOfT)
        }
        catch (e: Exception){
            throw  ErrorExceptions.createException(ErrorType.GSON_PARSE, cause = e)
        }
    }

    fun <T> fromJson(json: Reader, classOfT: Class<T>): T? {
        return try {
            gson().fromJson(json, classOfT)
        }
        catch (e: Exception){
            // Failures to read from the Reader are wrapped as GSON_PARSE, the same as syntax
            // errors.
            throw  ErrorExceptions.createException(ErrorType.GSON_PARSE, cause = e)
        }
    }

    /**
     * This method deserializes the Json read from the specified reader into an object of the
     * specified type.
     *
     * @param json    the Reader from which the object is to be deserialized
     * @param typeOfT the type of T
     * @return an object of type T from the Reader. Returns `null` if `json` is at EOF.
     */
    fun <T> fromJson(json: Reader, typeOfT: Type): T? {
        return try {
            gson().fromJson<T>(json, typeOfT)
        }catch (e: Exception){
            throw  ErrorExceptions.createException(ErrorType.GSON_PARSE, cause = e)
        }
    }
    /**
     * Returns the shared compact instance. The ordered boot-info adapters build their own instance
     * instead of using this one.
     */
    fun gson(): Gson {
        return _gson
    }

}
