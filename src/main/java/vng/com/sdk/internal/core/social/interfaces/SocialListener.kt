/*
 * The SDK's own listener of what a social service gives back: the signed-in user of that service.
 */
package vng.com.sdk.internal.core.social.interfaces

import vng.com.sdk.core.data.models.SocialUserInfo

interface SocialListener : vng.com.sdk.core.interfaces.SocialListener<SocialUserInfo>
