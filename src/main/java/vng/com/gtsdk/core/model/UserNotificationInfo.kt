/*
 * Old name of the user notification info.
 */
package vng.com.gtsdk.core.model

class UserNotificationInfo : vng.com.sdk.core.data.models.UserNotificationInfo()
