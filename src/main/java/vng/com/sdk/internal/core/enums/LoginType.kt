/*
 * The ways a user can log in.
 */
package vng.com.sdk.internal.core.enums

/**
 * Login method; UNKNOWN when not known
 */
enum class LoginType {
    EMAIL,
    REGISTER,
    APPLE,
    GUEST,
    ZINGID,
    ZINGID_SIGN_UP,
    GGID,
    FACEBOOK,
    GOOGLE,
    VGA_PHONE,
    UNKNOWN;

    /** The name reported with errors and events: "guest", "facebook", ... */
    fun label(): String = name.lowercase()

    /** The number reported to crash reporting: there are no numeric codes, so the enum's position. */
    fun code(): Int = ordinal

    /** Reads a sign-in method as the sign-in SDK names it ("guest", "GOOGLE", "zing", "phone_number", ...). */
    object LoginTypeParser {
        private val methods = mapOf("zing" to ZINGID, "zing_sign_up" to ZINGID_SIGN_UP, "gg" to GGID, "phone_number" to VGA_PHONE)

        @JvmStatic
        fun parse(value: String?): LoginType? {
            val key = value?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
            return methods[key] ?: values().firstOrNull { it != UNKNOWN && it.label() == key }
        }
    }
}
