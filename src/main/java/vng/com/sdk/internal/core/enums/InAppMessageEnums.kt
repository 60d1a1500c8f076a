/*
 * How an in-app message is shown, and how far its delivery went.
 */
package vng.com.sdk.internal.core.enums

enum class DisplayType { IN_APP, NOTIFICATION }

enum class DeliveryStatus { RECEIVED, DISPLAYED, CLICKED, DISMISSED }
