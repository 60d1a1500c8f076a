/*
 * Provides string helpers for validation, resource lookup, hashing, URL trimming, date conversion
 * and hex encoding. The validators return a localized message when input is rejected and null when
 * it passes, and they build that message through Int.getString. Int.getString first looks for a
 * current context in SdkCore's context holder and falls back to the app context. The require*
 * helpers and toNonEmptyList let null through and throw IllegalArgumentException on bad values.
 * Date helpers fix Locale.US so digits and month names do not follow the device locale.
 */
package vng.com.sdk.internal.core.helper.extensions

import android.content.Context
import vng.com.sdk.R
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.enums.ErrorType
import vng.com.sdk.internal.core.exceptions.ErrorExceptions
import vng.com.sdk.internal.core.helper.PaginationDefaults
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * String Collection Extensions
 * Contains extension functions for String operations
 */

/**
 * Invoke the block only when the receiver is null or blank
 */
fun <R, C : CharSequence?> C.invokeIfBlank(block: (C) -> R): R? {
    // The block receives the receiver itself, which may be null, so a null result can mean either
    // not blank or a block that returned null.
    return if (this.isNullOrBlank()) {
        block(this)
    } else {
        null
    }
}

/**
 * Null counts as blank here, and whitespace-only text is blank after trim, so the other helpers in
 * this file that call isBlank treat null as missing input.
 */
fun CharSequence?.isBlank() = this == null || this.trim().isEmpty()
fun CharSequence?.isNotBlank() = !this.isBlank()

/**
 * Invoke the block only when the receiver is neither null nor blank
 */
fun <R, C : CharSequence?> C.invokeIfNotBlank(block: (C) -> R): R? {
    return if (this.isNullOrBlank()) {
        null
    } else {
        block(this)
    }
}

fun <C : CharSequence?> C.isTrue(): Boolean {
    // Matching ignores case but not padding, so "TRUE" gives true while " true" and null give
    // false.
    return this?.toString()?.lowercase() == "true"
}

private fun parseOrigin(str: String): String {
    val index = URL(str)

    return index.protocol + "://" + index.host
}

fun String.isValidAddressLine(): Boolean {
    // Allows letters from any script, digits, spaces and the characters . / , -, and the +
    // quantifier makes an empty string fail.
    val pattern = Pattern.compile("^[0-9\\p{L} ./,-]+$").matcher(this)
    return pattern.matches()
}

fun String?.isAlphanumeric(): Boolean {
    // Null or blank input skips the pattern and falls to false through the elvis.
    return this.invokeIfNotBlank {
        Pattern.compile("^[0-9\\p{L}]+$").matcher(this as String).matches()
    } ?: false
}

fun String?.validateEmail(): String? {
    return when {
        // Checks run in order, so a missing email reports the enter-email message before any
        // format check runs.
        this.isBlank() -> R.string.enterEmailMessage.getString()
        !Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))\$")
            .matcher(this).matches() -> R.string.invalidEmailMessage.getString()
        else -> null
    }
}

fun String.isLettersAndSpaces(): Boolean {
    val pattern = Pattern.compile("^[\\p{L} ]+$").matcher(this)
    return pattern.matches()
}

fun String?.validatePassword(): String? {
    return when {
        // Order matters: emptiness, then over 32 characters, then an exact case-sensitive match
        // against the weak list, then the pattern.
        this == null || this.isBlank() -> R.string.enterPasswordMessage.getString()
        this.length > 32 -> R.string.passwordTooLongMessage.getString()
        PaginationDefaults.CommonPasswords.getWeakPasswords().any { this.compareTo(it) == 0 } -> R.string.passwordTooSimpleMessage.getString()
        // The lookaheads need at least 8 characters with one ASCII lowercase and one uppercase
        // letter, so "abcdefgH" passes and "abcdefgh" fails.
        !Pattern.compile("^.*(?=.{8,})(?=.*[a-z])(?=.*[A-Z]).*\$").matcher(this).matches() -> R.string.passwordInvalidMessage.getString()
        else -> null
    }
}

/**
 * Check if the password is required
 */
fun String?.checkPasswordRequired(): String? {
    return if(this.isNullOrBlank()) {
        R.string.enterPasswordMessage.getString()
    } else {
        null
    }
}

/**
 * Execute a command and return its standard output
 */
fun String.execCommand(): String {
    return try {
        // Only standard output is read, and every line, the last included, gets a trailing
        // newline.
        val process = Runtime.getRuntime().exec(this)
        val bufferedReader = BufferedReader(
            InputStreamReader(process.inputStream)
        )

        var value = ""

        bufferedReader
            .lineSequence()
            .iterator()
            .forEach {
                value += "$it\n"
            }

        process.destroy()
        value
    } catch (e: Exception) {
        // Any failure to start or read the process is logged and turns into an empty string, not
        // an exception.
        logException(e)
        ""
    }
}

/**
 * Check if the string contains a slash
 */
fun String.containsSlash(): Boolean {
    // A slash at index 0 alone gives false, because only positions above zero count.
    return this.indexOf("/") > 0
}

/**
 * Calculate MD5 hash
 */
fun String.md5(): String {
    // Empty input gives an empty string without hashing.
    if (this.isEmpty()) return ""

    return try {
        val md = MessageDigest.getInstance("MD5")
        val array = md.digest(this.toByteArray(Charsets.UTF_8))
        val sb = StringBuffer()
        for (b in array) {
            // Masking with 0xff turns signed bytes into 0 to 255, and padding keeps two lowercase
            // digits, so byte -1 gives "ff" and byte 10 gives "0a".
            var hex = Integer.toHexString(b.toInt() and 0xff)
            while (hex.length < 2) hex = "0$hex"
            sb.append(hex)
        }
        sb.toString()
    } catch (e: NoSuchAlgorithmException) {
        logException(e)
        ""
    }
}

/**
 * Parse date from string with given pattern
 */
fun String.parseDate(patten: String = "dd/MM/yyyy"): Date? {
    // A new formatter is made on each call because SimpleDateFormat keeps parse state, and a parse
    // failure is logged and returns null.
    val simpleDateFormat = SimpleDateFormat(patten, Locale.US)
    return try {
        simpleDateFormat.parse(this)
    } catch (e: Exception) {
        logException(e)
        null
    }
}

/**
 * Get origin from URL
 */
fun String.getOrigin(): String {
    // emptyValue is the failure result handed to capture when parseOrigin throws, for example on a
    // malformed URL.
    return capture(
        success = { parseOrigin(this) },
        failure = ::emptyValue
    )
}

/**
 * Get string resource with formatting, falling back to the unformatted string
 */
fun Int.getString(vararg formatArgs: Any?): String {
    val context =
        SdkCore.getInstance().getContextHolder().getCurrentContext() ?: SdkCore.getInstance().getAppContext()
    return try {
        // If formatting with the given arguments throws, the plain string is tried next, and only
        // a second failure is wrapped as a GET_RES_STRING error.
        context.getString(this, *formatArgs)
    } catch (e: Exception) {
        try {
            context.getString(this)
        } catch (e: Exception) {
            throw ErrorExceptions.ErrorExceptionFactory
                .create(ErrorType.GET_RES_STRING, cause = e)
        }
    }
}

/**
 * Return empty string
 */
private fun emptyValue(): String {
    return ""
}

/**
 * Get URL path
 */
private fun getUrlPath(str: String): String {
    val url = URL(str)
    return url.protocol + "://" + url.authority + url.path
}

/**
 * Get URL with path
 */
fun String.getUrlWithPath(): String {
    return capture(
        success = { getUrlPath(this) },
        failure = ::emptyString
    )
}

/**
 * Return empty string
 */
private fun emptyString(): String {
    return ""
}

/**
 * Get string resource with formatting and custom context
 */
fun Int.getStringWithContext(context: Context, vararg formatArgs: Any?): String {
    return try {
        // Same fallback as Int.getString, but with the caller's context and no lookup in SdkCore.
        context.getString(this, *formatArgs)
    } catch (e: Exception) {
        try {
            context.getString(this)
        } catch (e: Exception) {
            throw ErrorExceptions.ErrorExceptionFactory
                .create(ErrorType.GET_RES_STRING, cause = e)
        }
    }
}

/**
 * Get string array resource
 */
fun Int.getStringArray2(): Array<String> {
    val context: Context = SdkCore.getInstance().getContextHolder().getCurrentContext() ?: SdkCore.getInstance().getAppContext()
    try {
        // Any failure to resolve the array is wrapped as a GET_RES_STRING error.
        return context.resources.getStringArray(this)
    } catch (e: Exception) {
        throw ErrorExceptions.ErrorExceptionFactory
            .create(ErrorType.GET_RES_STRING, cause = e)
    }
}

/**
 * Format date to string
 */
fun Date.formatDate(patten: String = "dd/MM/yyyy"): String {
    val simpleDateFormat = SimpleDateFormat(patten, Locale.US)
    return simpleDateFormat.format(this)
}

/**
 * Format calendar to string
 */
fun Calendar.formatCalendar(patten: String = "dd/MM/yyyy"): String {
    val sdf = SimpleDateFormat(patten, Locale.US)
    return sdf.format(this.time)
}

/**
 * Serialize the map to JSON and hex-encode its UTF-8 bytes
 */
fun HashMap<String, String>.toHexJson(): String {
    // The map's JSON text is encoded as UTF-8, and each byte becomes two uppercase hex characters.
    val jsonObject = JSONObject(this)
    val jsonBytes = jsonObject.toString().toByteArray(Charsets.UTF_8)

    val hexChars = CharArray(jsonBytes.size * 2)
    for (i in jsonBytes.indices) {
        // Byte '{' (123) gives 123 ushr 4 = 7 and 123 and 15 = 11, so the output is "7B".
        val v = jsonBytes[i].toInt() and 0xFF
        hexChars[i * 2] = hexDigits[v ushr 4]      // ký tự hex 1
        hexChars[i * 2 + 1] = hexDigits[v and 0x0F] // ký tự hex 2
    }
    return String(hexChars)
}

private val hexDigits = "0123456789ABCDEF".toCharArray()
/**
 * toInt does not trim, so " 5" and "12x" both return defaultValue.
 */
fun String.parseIntOrDefault(defaultValue: Int): Int {
    return try {
        this.toInt()
    } catch (e: NumberFormatException) {
        defaultValue
    }
}
/**
 * Validate confirm password matches password
 * @param pass The original password to compare with
 * @return Error message if invalid, null if valid
 */
fun String?.validateConfirmPassword(pass: String?): String? {
    return when {
        this == null || this.isBlank() -> R.string.confirmPassword.getString()
        // A null original password always fails the match, and the comparison is exact and
        // case-sensitive.
        pass == null || this.compareTo(pass) != 0 -> R.string.confirmPasswordInvalid.getString()

        else -> null
    }
}

fun String?.isValidHexColor(): Boolean {
    // Null means no color was given and is accepted, while blank text is rejected.
    if (this == null) return true
    if (this.isBlank()) return false

    val hexColorRegex = Regex(
        "^#([A-Fa-f0-9]{3}|[A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})$"
    )

    return this.matches(hexColorRegex)
}

fun String?.requireHexColor(fieldName: String): String? {
    val isValid = this?.let { color ->
        val regex = Regex("^#([A-Fa-f0-9]{3}|[A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})$")
        regex.matches(color)
    } ?: true

    require(isValid) {
        "Invalid $fieldName"
    }

    // Valid values are returned uppercased, so "#abc" becomes "#ABC", and null passes through.
    return this?.uppercase()
}

fun String?.requireNotBlank(fieldName: String): String? {
    // Null is allowed, and only present but blank text throws IllegalArgumentException naming the
    // field.
    require(this == null || this.isNotBlank()) {
        "Invalid $fieldName"
    }

    return this
}

fun Array<String>?.toNonEmptyList(field: String): ArrayList<String>? {
    if (this == null) return null

    require(isNotEmpty()) {
        "Invalid $field: array must not be empty"
    }

    require(all { it.isNotBlank() }) {
        "Invalid $field: array contains empty item"
    }

    // Null passes through, while an empty array or a blank item throws, and a valid array is
    // copied into a new ArrayList.
    return ArrayList(asList())
}
