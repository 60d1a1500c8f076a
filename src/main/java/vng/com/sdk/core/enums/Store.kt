/*
 * The app store a user's purchases go through.
 */
package vng.com.sdk.core.enums

/**
 * App store
 */
enum class Store {
    GOOGLE
}
