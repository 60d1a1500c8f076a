/*
 * Routes a translate request to one of two injected executors by its concrete type and returns
 * that executor's Resource. Both executors are registered with the lifecycle base class, so
 * cancelAll and onDestroy reach whichever one is running.
 */
package vng.com.sdk.internal.core.data.repositories

import javax.inject.Inject
import vng.com.sdk.internal.core.data.DataExecutor
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.di.components.AppComponent
import vng.com.sdk.internal.core.domain.remote.executors.FreeTranslateExecutor
import vng.com.sdk.internal.core.domain.remote.executors.PrivateTranslateExecutor
import vng.com.sdk.internal.core.domain.requests.FreeTranslateRequest
import vng.com.sdk.internal.core.domain.requests.ITranslateRequest
import vng.com.sdk.internal.core.domain.requests.PrivateTranslateRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.enums.ErrorCode

internal class TranslateRepository : vng.com.sdk.internal.core.domain.repositories.TranslateRepository() {
    @Inject lateinit var freeTranslateExecutor: FreeTranslateExecutor
    @Inject lateinit var privateTranslateExecutor: PrivateTranslateExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> =
        arrayListOf(freeTranslateExecutor, privateTranslateExecutor)

    override fun inject(component: AppComponent) = component.inject(this)

    /**
     * FreeTranslateRequest is checked before PrivateTranslateRequest. Any other ITranslateRequest
     * never reaches an executor; it yields Resource.Error with ErrorCode.NOCODE and the message
     * taken from the request's own request info.
     */
    override suspend fun translate(request: ITranslateRequest) = when (request) {
        is FreeTranslateRequest -> {
            freeTranslateExecutor.execute(request)
        }
        is PrivateTranslateRequest -> {
            privateTranslateExecutor.execute(request)
        }
        else -> Resource.Error(ErrorDetail(ErrorCode.NOCODE, request.getRequestInfo().getMessage()))
    }
}
