/*
 * The app inbox: the user's categories as tabs, the chosen category's messages page by page
 * (InboxAdapter), the unread count in the title, a tap marks a message read. Close sends the
 * "app_inbox" event and ends the host.
 */
package vng.com.sdk.internal.core.ui.fragments.appInbox

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.flow.onEach
import com.rendario.totalfootball.sea.R as AppR
import vng.com.sdk.R
import vng.com.sdk.databinding.SdkFragmentAppInboxBinding
import vng.com.sdk.internal.core.broadcastReceiver.BroadcastHelper
import vng.com.sdk.internal.core.broadcastReceiver.PageEvent
import vng.com.sdk.internal.core.data.models.InAppMessageModel
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.helper.adapters.InboxAdapter
import vng.com.sdk.internal.core.helper.adapters.PageState
import vng.com.sdk.internal.core.helper.extensions.setOnSafeClickListener
import vng.com.sdk.internal.core.ui.base.BaseBindingFragment

internal class AppInboxFragment : BaseBindingFragment<SdkFragmentAppInboxBinding, AppInboxViewModel>(),
    InboxAdapter.InboxItemListener {

    lateinit var adapter: InboxAdapter
        private set

    override fun getViewModelClass(): Class<AppInboxViewModel> = AppInboxViewModel::class.java

    override fun createBinding(inflater: LayoutInflater): SdkFragmentAppInboxBinding =
        SdkFragmentAppInboxBinding.inflate(inflater, null, false)

    override fun setupViews() {
        adapter = InboxAdapter(this, DIFF)
        adapter.setLoadOffset(LOAD_OFFSET)
        val page = layoutInflater.inflate(R.layout.sdk_fragment_app_inbox_page, binding.pager, false) as RecyclerView
        page.layoutManager = LinearLayoutManager(requireContext())
        page.adapter = adapter
        binding.pager.addView(page)
    }

    override fun setUpClickListeners() {
        binding.btnClose.setOnSafeClickListener { close() }
    }

    override fun onContentReady() {
        loadCategories()
        refreshUnreadCount()
    }

    /** The back key closes the inbox as its button does. */
    override fun onUpdate(isForce: Boolean, isExecutePending: Boolean) = close()

    private fun close() {
        baseActivity?.let { BroadcastHelper.instance(it).sendEvent(PageEvent(true), APP_INBOX_ACTION) }
        update(bundleOf("is_success" to true), true)
    }

    /** The categories as tabs; the first one's messages are shown. */
    private fun loadCategories() {
        adapter.setState(PageState.LOADING)
        launchFlow(viewModel.loadCategories().onEach { result ->
            when (result) {
                is Resource.ResourceSuccess -> {
                    binding.tabLayout.removeAllViews()
                    result.data.forEach { category ->
                        val tab = layoutInflater.inflate(R.layout.sdk_layout_app_inbox_tab, binding.tabLayout, false) as TextView
                        tab.text = category.name
                        tab.setOnSafeClickListener { showCategory(category.id) }
                        binding.tabLayout.addView(tab)
                    }
                    result.data.firstOrNull()?.let { showCategory(it.id) } ?: adapter.setState(PageState.EMPTY)
                }
                is Resource.Failed -> adapter.setState(PageState.ERROR)
                else -> Unit
            }
        }, flowScope())
    }

    /** The category's page, from its first page of messages. */
    private fun showCategory(id: String?) {
        viewModel.categoryId = id
        viewModel.nextPage = 0
        adapter.clearItems()
        loadNextPage()
    }

    private fun loadNextPage() {
        val page = viewModel.nextPage
        if (page == 0) adapter.setState(PageState.LOADING)
        launchFlow(viewModel.loadPage(page).onEach { result ->
            when (result) {
                is Resource.ResourceSuccess -> {
                    val messages = AppInboxViewModel.messagesOf(result.data)
                    viewModel.nextPage = page + 1
                    val hasMore = AppInboxViewModel.hasMore(adapter.dataSize + messages.size, result.data)
                    adapter.setData(messages, hasMore)
                    adapter.setState(
                        when {
                            adapter.dataSize == 0 -> PageState.EMPTY
                            hasMore -> PageState.LOAD_MORE
                            else -> PageState.DATA
                        }
                    )
                }
                is Resource.Failed -> if (page == 0) adapter.setState(PageState.ERROR) else adapter.setState(PageState.DATA)
                else -> Unit
            }
        }, flowScope())
    }

    private fun refreshUnreadCount() {
        launchFlow(viewModel.unreadCount().onEach { result ->
            if (result is Resource.ResourceSuccess) {
                binding.title.text = getString(AppR.string.sdkInboxUnread, result.data.count)
            }
        }, flowScope())
    }

    override fun onLoadMore(view: View?, tag: String?) = loadNextPage()

    override fun onItemClick(item: InAppMessageModel) {
        if (item.q()?.g() != false) return
        launchFlow(viewModel.markRead(item.r()).onEach { result ->
            if (result is Resource.ResourceSuccess && result.data.success) {
                item.q()?.isRead = true
                adapter.notifyItemChanged(adapter.items.indexOf(item))
                refreshUnreadCount()
            }
        }, flowScope())
    }

    override fun onRetryClick() {
        viewModel.categoryId?.let { showCategory(it) } ?: loadCategories()
    }

    companion object {
        /** The action the inbox's close is sent under (AppInboxReceiver's key). */
        const val APP_INBOX_ACTION = "app_inbox"

        /** The next page is asked for within half this many rows of the end. */
        const val LOAD_OFFSET = 10

        private val DIFF = object : DiffUtil.ItemCallback<InAppMessageModel>() {
            override fun areItemsTheSame(oldItem: InAppMessageModel, newItem: InAppMessageModel) = oldItem.r() == newItem.r()
            override fun areContentsTheSame(oldItem: InAppMessageModel, newItem: InAppMessageModel) = oldItem == newItem
        }
    }
}
