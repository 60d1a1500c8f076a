/*
 * The social sign-in services the SDK knows.
 */
package vng.com.sdk.core.enums

enum class SocialType { GGID, ZINGID, FACEBOOK, GOOGLE, APPLE }
