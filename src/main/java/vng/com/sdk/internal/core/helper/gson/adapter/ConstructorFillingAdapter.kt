/*
 * Wraps another type adapter. A read first goes to the wrapped adapter. Then, off the main thread,
 * the result is checked for non-null Kotlin properties that hold null, and if any are found the
 * object is rebuilt by calling a public constructor through reflection with the parsed values. Any
 * failure during the rebuild is logged, and the parsed object is returned unchanged. Writes go
 * straight to the wrapped adapter.
 */
package vng.com.sdk.internal.core.helper.gson.adapter

import android.os.Looper
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.IOException
import kotlin.reflect.KVisibility
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible
import vng.com.sdk.internal.core.helper.extensions.logError

/**
 * Rebuilds a parsed object through its public constructor so that default values
 * replace nulls left in non-null properties.
 */
class ConstructorFillingAdapter(private val adapter: TypeAdapter<Any?>, private val token: TypeToken<*>) : TypeAdapter<Any?>() {
    @Throws(IOException::class)
    override fun read(input: JsonReader): Any? {
        val _object = adapter.read(input)

        if (_object == null) return null

        // On the main looper the reflective rebuild is skipped, and the parsed object is returned
        // as it is, nulls included.
        if(Looper.myLooper() == Looper.getMainLooper() && Looper.myLooper() != null) {
            return _object
        }

        return try {
            // get type of object
            val kClass = token.rawType.kotlin

            // nothing to rebuild unless a non-null property was left null
            val hasMissingValue = kClass.declaredMemberProperties.any {
                it.isAccessible = true
                val isNonnull = !it.returnType.isMarkedNullable
                isNonnull && it.getter.call(_object) == null
            }
            // Only constructors whose parameter count equals the number of declared properties are
            // tried, and the first public one is used. If none fits, the object is returned
            // unchanged.
            if (!hasMissingValue) return _object

            // get all constructors and filter by parameters
            val constructors = _object::class.constructors.filter { it.parameters.size == _object::class.declaredMemberProperties.size }

            // get first public constructor
            val primaryConstructor = constructors.firstOrNull { it.visibility == KVisibility.PUBLIC } ?: return _object

            // get all parameters of constructor
            val args = primaryConstructor.parameters.associateBy { it.name }

            // build parameters
            val parameters = _object::class.declaredMemberProperties.mapNotNull { prop ->
                val arg = args[prop.name] ?: return@mapNotNull null
                prop.isAccessible = true
                // get field value
                val value = prop.getter.call(_object)
                // check if argument will be null
                if (!arg.isOptional || value != null) {
                    // A null for an optional parameter is left out so that callBy uses its
                    // default. Example: X(val a: String = "x", val b: Int) read from {"b":1} is
                    // rebuilt as a = "x", b = 1. A null for a required parameter is still passed,
                    // which makes callBy throw.
                    arg to value
                } else null
            }.toMap()

            // create new object using parameters
            primaryConstructor.callBy(parameters)
        } catch (e: Error){
            // Errors are caught as well as exceptions, so a failure inside reflection also returns
            // the object as first parsed.
            e.logError()
            _object
        }
        catch (e: Exception){
            e.logError()
            _object

        }
    }

    @Throws(IOException::class)
    override fun write(out: JsonWriter, value: Any?) {
        adapter.write(out, value)
    }
}
