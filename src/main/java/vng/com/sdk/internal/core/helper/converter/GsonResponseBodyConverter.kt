package vng.com.sdk.internal.core.helper.converter

import com.google.gson.TypeAdapter
import okhttp3.ResponseBody
import retrofit2.Converter

/**
 * Converter for converting a [ResponseBody] to an object.
 *
 * @property adapter the [TypeAdapter] to use for reading the object from JSON
 */
internal class GsonResponseBodyConverter(
    private val adapter: TypeAdapter<*>
) : Converter<ResponseBody, Any> {
    /**
     * Converts a [ResponseBody] to an object.
     *
     * @param value the [ResponseBody] to convert
     * @return the converted object, an empty string if the adapter yields null,
     * or the raw body string if the conversion fails
     */
    override fun convert(value: ResponseBody): Any {
        // The body is read once, before parsing, so the raw text is still available as the
        // fallback if the adapter throws.
        val string = value.string()
        return try {
            // A null result becomes "" because this converter must return a non-null Any.
            adapter.fromJson(string) ?: ""
        } catch (e: Exception) {
            string
        } finally {
            value.close()
        }
    }
}
