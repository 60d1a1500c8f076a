/*
 * Keeps one validated Social per SocialType, cached by the enum's name. getInstance returns the
 * cached one or goes through createAndRegister, which builds it with createSocial and initializes
 * and caches it only if checkValid passes. validate and getValidTypes both use getInstance, so
 * checking a type also creates and caches it.
 */
package vng.com.sdk.internal.core.social

import java.util.HashMap
import javax.inject.Inject
import vng.com.sdk.core.enums.SocialType
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.di.SocialComponent
import vng.com.sdk.internal.core.enums.ErrorType
import vng.com.sdk.internal.core.exceptions.ErrorExceptions
import vng.com.sdk.internal.core.helper.extensions.FlowExtensions
import vng.com.sdk.internal.core.social.interfaces.Social
import vng.com.sdk.internal.core.social.interfaces.SocialListener

open class SocialManager {


    /**
     * Holds only instances that passed checkValid and were initialized.
     */
    private val instances = HashMap<String, Social>()

    @Inject
    lateinit var social: SocialComponent

    // Creates a new instance, validates it, initializes it and caches it by type name.
    fun createAndRegister(type: SocialType, listener: SocialListener? = null): Social {
        val socialImpl = createSocial(type, listener) as SocialImpl

        val validResult = socialImpl.checkValid()

        if (validResult.first) {
            socialImpl.initialize()
            instances[type.name] = socialImpl
        } else {
            // A failed type is not cached, so every later getInstance for it tries to create it
            // again.
            throw ErrorExceptions.create(ErrorType.VALID_SOCIAL_FAILED, validResult.second)
        }
        return socialImpl
    }

    // Builds the social component for the given type and injects it to obtain a fresh instance.
    open fun createSocial(type: SocialType, listener : SocialListener? = null): Social {
        // Each call builds a new component and injects it, which reassigns the social field read
        // on the next line.
        SdkCore.ServiceLocator.get().coreComponent().socialComponentBuilder().socialType(type).listener(listener).build().inject(this)
        return social.provideSocial()
    }

    fun getInstance(type: SocialType, listener: SocialListener? = null): Social {
        val instance = this.instances[type.name]
        // The listener is used only when nothing is cached; a cached instance keeps the listener
        // it was created with.
        return instance ?: createAndRegister(type, listener)
    }

    fun validate(type: SocialType): Pair<Boolean, String> {
        return (getInstance(type) as SocialImpl).checkValid()
    }

    fun getValidTypes(): MutableList<SocialType> {
        val result = mutableListOf<SocialType>()
        SocialType.values().forEach {
            // A type whose creation throws goes to handleError and is left out of the result.
            runCatching {
                if (validate(it).first) {
                    result.add(it)
                }
            }.onFailure(FlowExtensions::handleError)
        }
        return result
    }
}
