package vng.com.sdk.internal.core.helper.converter

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import retrofit2.Converter

/**
 * A class that converts an object of type [T] to a request body.
 *
 * @property gson the [Gson] instance to use for the conversion
 * @property adapter the [TypeAdapter] to use for writing the object to JSON
 */
internal class GsonRequestBodyConverter<T>(
    private val gson: Gson,
    private val adapter: TypeAdapter<T>
) : Converter<T, RequestBody> {

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=UTF-8".toMediaType()
        private val UTF_8 = Charset.forName("UTF-8")
    }

    /**
     * Converts a value of type [T] to a request body.
     *
     * @param value the value to convert
     *
     * @return the resulting [RequestBody]
     */
    override fun convert(value: T): RequestBody {
        // The whole body is encoded into memory first, so its length is known when the RequestBody
        // is built.
        val buffer = Buffer()
        val writer = OutputStreamWriter(buffer.outputStream(), UTF_8)
        val jsonWriter = gson.newJsonWriter(writer)
        adapter.write(jsonWriter, value)
        // Closing the JSON writer flushes the OutputStreamWriter's buffered characters into the
        // Buffer, so reading the bytes before this could lose or truncate output.
        jsonWriter.close()
        return buffer.readByteString().toRequestBody(JSON_MEDIA_TYPE)
    }
}
