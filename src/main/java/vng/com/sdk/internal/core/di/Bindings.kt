/*
 * Which class implements each abstract type the SDK's classes ask for. The sign-in platform is
 * one object, whether it is asked for as AuthPlatform or as GgAuthPlatform.
 */
package vng.com.sdk.internal.core.di

import vng.com.sdk.internal.core.data.repositories.REMOTE_REPOSITORIES
import vng.com.sdk.internal.core.platform.AuthPlatform
import vng.com.sdk.internal.core.platform.GgAuthPlatform

object Bindings {
    /**
     * These prefixes must match the packages exactly. The graph loads an implementation with
     * Class.forName, so a wrong name shows up only when the type is first resolved, as an
     * UnresolvedBindingException.
     */
    private const val DOMAIN = "vng.com.sdk.internal.core.domain.repositories."
    private const val DATA = "vng.com.sdk.internal.core.data.repositories."
    private const val INTERFACES = "vng.com.sdk.internal.core.domain.usecases.interfaces."
    private const val USECASES = "vng.com.sdk.internal.core.domain.usecases."

    /**
     * Bindings are read when a type is resolved, so this must run before the first request for any
     * of these types.
     */
    fun register(graph: Graph) {
        graph.bindImplementation(DOMAIN + "BaseBootRepository", DATA + "BootInfoRepository")
        graph.bindImplementation(DOMAIN + "BaseCountryRepository", DATA + "CountryInfoRepository")
        graph.bindImplementation(DOMAIN + "BaseUserRepository", DATA + "UserRepository")
        graph.bindImplementation(DOMAIN + "AcceptPolicyTrackingRepository", DATA + "AcceptPolicyTrackingRepository")
        graph.bindImplementation(DOMAIN + "ApolloAppInboxCategoryRepository", DATA + "ApolloAppInboxCategoryRepository")
        graph.bindImplementation(DOMAIN + "ApolloAppInboxMessageReadRepository", DATA + "ApolloAppInboxMessageReadRepository")
        graph.bindImplementation(DOMAIN + "PassLogRepository", DATA + "PassLogRepository")
        graph.bindImplementation(DOMAIN + "TranslateRepository", DATA + "TranslateRepository")
        graph.bindImplementation(DOMAIN + "UpdateUserFromSocialRepository", DATA + "UpdateUserRepository")
        // Each listed name is bound to the data class of the same name. A second binding for the
        // same key replaces the first.
        REMOTE_REPOSITORIES.forEach { graph.bindImplementation(DOMAIN + it, DATA + it) }
        graph.bindImplementation(INTERFACES + "SubmitTrackingUseCaseBase", USECASES + "SubmitTrackingUseCase")
        graph.bindImplementation(INTERFACES + "SendLogUseCaseBase", USECASES + "SendLogUseCase")
        // The graph holds one implementation per abstract type, so BaseUseCase2 always resolves to
        // ApolloDiscoveryUseCase.
        graph.bindImplementation(INTERFACES + "BaseUseCase2", USECASES + "ApolloDiscoveryUseCase")
        // The provider resolves GgAuthPlatform, which the graph keeps under its own name. The
        // graph then also keeps the result under AuthPlatform, so both names give the same object.
        graph.bindProvider(AuthPlatform::class.java) { graph.get(GgAuthPlatform::class.java) }
    }
}
