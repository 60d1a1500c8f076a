/*
 * Most helpers wrap Java reflection so that failures are logged with Tag.log and turned into null
 * or Unit, while getEnumByName rethrows them as an SDK error. Field lookups try public fields
 * first, then declared fields up the superclass chain, and method lookups match by name alone.
 * isSdkErrorTrace compares a throwable's printed stack trace against the host app's package name.
 */
package vng.com.sdk.internal.core.helper.extensions

import java.io.PrintWriter
import java.io.StringWriter
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.net.UnknownHostException
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.enums.ErrorType
import vng.com.sdk.internal.core.exceptions.ErrorExceptions

/**
 * Only ClassNotFoundException is caught; other loading or initialization errors from Class.forName
 * propagate to the caller.
 */
internal fun String.hasClass(): Boolean {
    try {
        Class.forName(this)
    } catch (e: ClassNotFoundException) {
        return false
    }
    return true
}

internal fun String.loadClass(): Class<*>? {
    try {
        return Class.forName(this)
    } catch (throwable: Throwable) {
        Tag.log(throwable)
    }

    return null
}

internal fun Class<*>.findPublicField(fieldName: String): Field? {
    try {
        val field = this.getField(fieldName)
        field.isAccessible = true
        return field
    } catch (throwable: Throwable) {
        Tag.log(throwable)
        this.superclass?.findPublicField(fieldName)
    }

    return null
}

/**
 * Matches by name only, so with overloads the first one in getMethods order wins, whatever its
 * parameter types.
 */
internal fun Class<*>.findPublicMethod(methodName: String): Method? {
    for (method in this.methods) {
        if (method.name == methodName) {
            method.isAccessible = true
            return method
        }
    }

    return null
}

internal fun <T> String.createInstance(vararg arg: Any): T? {
    try {
        val aClass = Class.forName(this)
        // Each parameter type must equal an argument's runtime class exactly, so an Int argument
        // looks for an Integer parameter and matches neither a primitive int nor a supertype.
        val constructor = aClass.getConstructor(*arg.map { it.javaClass }.toTypedArray())
        return constructor.newInstance(*arg) as T
    } catch (throwable: Throwable) {
        Tag.log(throwable)
    }

    return null
}

internal fun Class<*>.findDeclaredMethod(methodName: String): Method? {
    for (method in this.declaredMethods) {
        if (method.name == methodName) {
            method.isAccessible = true
            return method
        }
    }

    return null
}

internal fun Field.getFieldValue(obj: Any?): Any? {
    try {
        return this.get(obj)
    } catch (throwable: Throwable) {
        Tag.log(throwable)
    }

    return null
}

internal fun Field.setFieldValue(obj: Any, value: Any?) {
    try {
        return this.set(obj, value)
    } catch (throwable: Throwable) {
        Tag.log(throwable)
    }
}

/**
 * A null method gives null and a throwing invoke gives Unit, while a successful void call returns
 * null.
 */
internal fun Method?.invokeMethod(obj: Any?, vararg args: Any?): Any? {
    if (this == null) return null
    try {
        return this.invoke(obj, *args)
    } catch (throwable: Throwable) {
        Tag.log(throwable)
    }
    return Unit
}

/**
 * Walks up the superclasses until the field is found, logging each miss; past Object the
 * superclass is null, so the result is null.
 */
internal fun Class<*>.findDeclaredField(fieldName: String): Field? {
    try {
        val field = this.getDeclaredField(fieldName)
        field.isAccessible = true
        return field
    } catch (throwable: Throwable) {
        Tag.log(throwable)
        return this.superclass?.findDeclaredField(fieldName)
    }
}

/**
 * Pass null as obj for a static field; because public lookup comes first, an inherited public
 * field hides a same-named declared one.
 */
internal fun Class<*>.readFieldByName(fieldName: String, obj: Any?): Any? {
    try {
        val field = this.findPublicField(fieldName) ?: this.findDeclaredField(fieldName)
        return field?.getFieldValue(obj)
    } catch (throwable: Throwable) {
        Tag.log(throwable)
    }

    return null
}

internal fun Class<*>.writeFieldByName(fieldName: String, obj: Any, value: Any?) {
    try {
        val field = this.findPublicField(fieldName) ?: this.findDeclaredField(fieldName)
        field?.setFieldValue(obj, value)
    } catch (throwable: Throwable) {
        this.superclass?.writeFieldByName(fieldName, obj, value)
        Tag.log(throwable)
    }
}

internal fun Class<*>.invokeMethodByName(methodName: String, obj: Any?, vararg args: Any?): Any? {
    try {
        val method = this.findPublicMethod(methodName) ?: this.findDeclaredMethod(methodName)
        return method?.invokeMethod(obj, *args)
    } catch (throwable: Throwable) {
        Tag.log(throwable)
    }
    return Unit
}

internal fun String.invokeStaticMethodByName(
    methodName: String,
    obj: Any?,
    vararg args: Any?
): Any? {
    try {
        val cls = this.loadClass()

        return cls?.invokeMethodByName(methodName, obj, *args)
    } catch (throwable: Throwable) {
        Tag.log(throwable)
    }
    return Unit
}

/**
 * Throws the INTERNAL_CREATE_ENUM error when the class is missing, is not an enum, or has no
 * constant with exactly that case-sensitive name.
 */
internal fun String.getEnumByName(enumValue: String): Any? {
    try {
        val cls = this.loadClass()
        val enums = cls?.enumConstants as Array<Enum<*>>
        return enums.first {
            it.name == enumValue
        }
    } catch (throwable: Throwable) {
        throw ErrorExceptions.create(
            ErrorType.INTERNAL_CREATE_ENUM,
            "cant create $enumValue from $this",
            throwable
        )
    }
}

/**
 * An UnknownHostException anywhere in the cause chain returns false at once; a null throwable
 * prints nothing and also yields false.
 */
internal fun Throwable?.isSdkErrorTrace(): Boolean {
    var ex: Throwable? = this
    while (ex != null) {
        if (ex is UnknownHostException) {
            return false
        }
        ex = ex.cause
    }

    val stringWriter = StringWriter()
    val printWriter = PrintWriter(stringWriter)
    this?.printStackTrace(printWriter)
    printWriter.flush()
    val appId = SdkCore.ServiceLocator.getInstance().getContext().packageName
    // Removing "appId/vng.com.sdk" keeps those combined paths from counting as either an SDK or an
    // app occurrence.
    val stackTrace = stringWriter.toString().replace("$appId/vng.com.sdk", "")
    val indexId = stackTrace.indexOf(appId)
    val indexSdk = stackTrace.indexOf("vng.com.sdk")
    // True when an SDK frame appears before the first app frame or the app never appears; for
    // appId "com.game", "at vng.com.sdk.A ... at com.game.B" gives the smaller indexSdk, so true.
    return stackTrace.contains("vng.com.sdk") && (indexSdk < indexId || indexId == -1)
}
