/*
 * Makes the social service of one type, with the listener given, and hands it to SocialManager.
 */
package vng.com.sdk.internal.core.di

import vng.com.sdk.core.enums.SocialType
import vng.com.sdk.internal.core.social.SocialImpl
import vng.com.sdk.internal.core.social.SocialManager
import vng.com.sdk.internal.core.social.interfaces.Social
import vng.com.sdk.internal.core.social.interfaces.SocialListener

/**
 * Only Builder can create one, and each build creates a new SocialImpl.
 */
class SocialComponent private constructor(private val social: Social) {
    fun provideSocial(): Social = social

    fun inject(target: SocialManager) {
        // SocialManager receives the component itself, not the Social it wraps.
        target.social = this
    }

    class Builder {
        private var type: SocialType? = null
        private var listener: SocialListener? = null

        fun socialType(type: SocialType) = apply { this.type = type }

        fun listener(listener: SocialListener?) = apply { this.listener = listener }

        /**
         * Throws IllegalArgumentException with the message "socialType not set" if socialType was
         * never called. A listener that was never set is passed on as null.
         */
        fun build(): SocialComponent = SocialComponent(SocialImpl(requireNotNull(type) { "socialType not set" }, listener))
    }
}
