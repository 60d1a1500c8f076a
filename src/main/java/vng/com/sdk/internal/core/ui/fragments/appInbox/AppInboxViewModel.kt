/*
 * The app inbox's work over the inbox use cases: the user's categories, a page of a category's
 * messages, marking one read, and the unread count.
 */
package vng.com.sdk.internal.core.ui.fragments.appInbox

import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.flow.Flow
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.data.models.ApolloAppInboxCategoryData
import vng.com.sdk.internal.core.data.models.ApolloAppInboxMessageData
import vng.com.sdk.internal.core.data.models.ApolloAppInboxMessageReadData
import vng.com.sdk.internal.core.data.models.ApolloMessageCountData
import vng.com.sdk.internal.core.data.models.InAppMessageModel
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxCategoryRequest
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxMessageReadRequest
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxMessageRequest
import vng.com.sdk.internal.core.domain.requests.ApolloMessageCountRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.ApolloAppInboxCategoryUseCase
import vng.com.sdk.internal.core.domain.usecases.ApolloAppInboxMessageReadUseCase
import vng.com.sdk.internal.core.domain.usecases.ApolloAppInboxMessageUseCase
import vng.com.sdk.internal.core.domain.usecases.MessageCountUseCase
import vng.com.sdk.internal.core.domain.usecases.interfaces.ApolloAppInboxCategoryUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.ApolloAppInboxMessageReadUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.ApolloAppInboxMessageUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.ApolloMessageCountUseCaseParam
import vng.com.sdk.internal.core.helper.gson.GsonUtils
import vng.com.sdk.internal.core.ui.base.BaseViewModel

class AppInboxViewModel : BaseViewModel() {
    private val locator get() = SdkCore.getInstance().locator

    /** The next page to load (0 first). */
    var nextPage: Int = 0

    /** The category whose messages are shown; null before the categories are loaded. */
    var categoryId: String? = null

    override fun restoreState(savedStateHandle: SavedStateHandle) {}

    internal fun loadCategories(): Flow<Resource<List<ApolloAppInboxCategoryData>>> =
        locator.get(ApolloAppInboxCategoryUseCase::class.java)
            .execute(ApolloAppInboxCategoryUseCaseParam(ApolloAppInboxCategoryRequest(locator.userInfo?.userId)))

    fun loadPage(page: Int): Flow<Resource<ApolloAppInboxMessageData>> =
        locator.get(ApolloAppInboxMessageUseCase::class.java)
            .execute(ApolloAppInboxMessageUseCaseParam(ApolloAppInboxMessageRequest(categoryId, page)))

    internal fun markRead(messageId: String?): Flow<Resource<ApolloAppInboxMessageReadData>> =
        locator.get(ApolloAppInboxMessageReadUseCase::class.java)
            .execute(ApolloAppInboxMessageReadUseCaseParam(ApolloAppInboxMessageReadRequest(messageId)))

    fun unreadCount(): Flow<Resource<ApolloMessageCountData>> =
        locator.get(MessageCountUseCase::class.java)
            .execute(ApolloMessageCountUseCaseParam(ApolloMessageCountRequest(locator.userInfo?.userId)))

    companion object {
        /** The messages of a page (the server's items, in the message's JSON form). */
        fun messagesOf(data: ApolloAppInboxMessageData): List<InAppMessageModel> =
            data.items.orEmpty().mapNotNull { GsonUtils.fromJson(GsonUtils.toJson(it), InAppMessageModel::class.java) }

        /** More pages follow while fewer than the total have been loaded. */
        fun hasMore(loaded: Int, data: ApolloAppInboxMessageData): Boolean = loaded < data.total
    }
}
