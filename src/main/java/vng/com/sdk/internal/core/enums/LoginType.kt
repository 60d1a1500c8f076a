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
    UNKNOWN
}
