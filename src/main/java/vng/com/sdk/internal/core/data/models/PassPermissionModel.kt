/*
 * A permission the SDK may ask for: its name, the device SDK range it applies to (-1: no bound) and
 * whether the SDK asks for it by itself (core).
 */
package vng.com.sdk.internal.core.data.models

data class PassPermissionModel(
    val name: String,
    val minSdk: Int,
    val maxSdk: Int,
    val isCore: Boolean,
)
