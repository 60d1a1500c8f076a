/*
 * Covers three UI rules: PaginatedAdapter's rows, footer and load-more trigger, seen through an
 * adapter data observer; LoginResultReceiver routing PageEvents to the login and manage-account
 * listeners; and UserIdTrimmer shortening user ids. Pages is a minimal adapter whose holders wrap
 * bare Views, so only the adapter's own bookkeeping is tested.
 */
package vng.com.sdk.internal.core.ui

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.core.interfaces.LoginListener
import vng.com.sdk.core.interfaces.ManageAccountListener
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.broadcastReceiver.LoginResultReceiver
import vng.com.sdk.internal.core.broadcastReceiver.PageEvent
import vng.com.sdk.internal.core.data.models.LoginMode
import vng.com.sdk.internal.core.data.models.QuickLoginMode
import vng.com.sdk.internal.core.data.models.UserConfig
import vng.com.sdk.internal.core.helper.adapters.PageState
import vng.com.sdk.internal.core.helper.adapters.PaginatedAdapter
import vng.com.sdk.internal.core.ui.fragments.appInbox.AppInboxFragment
import vng.com.sdk.internal.core.ui.fragments.login.main.LoginFlowFragment
import vng.com.sdk.internal.core.ui.fragments.login.main.UserIdTrimmer

/** The rules the inbox list, the login receiver and the login flow's handlers rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkScreenRulesTest {

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Strings are compared by equality for both identity and content.
     */
    private class Pages(listener: PaginationListener) : PaginatedAdapter<String, Holder>(listener, object : DiffUtil.ItemCallback<String>() {
        override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem
        override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
    }) {
        // All five row kinds share one holder around an empty View.
        private fun holder(parent: ViewGroup) = Holder(View(parent.context))
        override fun createDataViewHolder(parent: ViewGroup) = holder(parent)
        override fun createEmptyViewHolder(parent: ViewGroup) = holder(parent)
        override fun createErrorViewHolder(parent: ViewGroup) = holder(parent)
        override fun createLoadMoreViewHolder(parent: ViewGroup) = holder(parent)
        override fun createLoadingViewHolder(parent: ViewGroup) = holder(parent)
        override fun bindItem(holder: Holder, data: String) {}
    }

    @Test
    fun pagingAsksForTheNextPageOnceNearTheEndWhileMorePagesRemain() {
        // Counts onLoadMore calls so repeated requests show up.
        var loads = 0
        val pages = Pages(object : PaginatedAdapter.PaginationListener {
            override fun onLoadMore(view: View?, tag: String?) { loads++ }
        })
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        RecyclerView(parent.context).adapter = pages
        // Records each change notification in order, to be checked at the end.
        val signals = mutableListOf<String>()
        pages.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { signals.add("all") }
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { signals.add("changed $positionStart") }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { signals.add("inserted $positionStart") }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { signals.add("removed $positionStart") }
        })
        pages.setLoadOffset(AppInboxFragment.LOAD_OFFSET)
        // With no data yet, the adapter shows one loading row.
        assertEquals(1, pages.itemCount)  // the loading row
        pages.setData((1..10).map { "m$it" }, hasMoreItems = true)
        pages.setState(PageState.LOAD_MORE)
        // Ten data rows plus the LOAD_MORE footer at position 10 give 11.
        assertEquals(11, pages.itemCount)  // the rows and the footer
        assertEquals(PageState.LOAD_MORE.value, pages.getItemViewType(10))

        val holder = pages.onCreateViewHolder(parent, PageState.DATA.value)
        pages.onBindViewHolder(holder, 2)
        // Position 2 is still too far from the end to ask for more.
        assertEquals(0, loads)
        pages.onBindViewHolder(holder, 9)
        // A second bind near the end asks for nothing while the first request is still waiting.
        pages.onBindViewHolder(holder, 9)
        assertEquals(1, loads)  // one request until the next page arrives

        // The new page is appended: m11 is inserted at position 10, pushing the footer to 11, and
        // setState(DATA) then removes the footer, which leaves 11 rows.
        pages.setData(listOf("m11"), hasMoreItems = false)
        pages.setState(PageState.DATA)
        // Binding the last row asks for nothing more once hasMoreItems is false.
        pages.onBindViewHolder(holder, 10)
        assertEquals(1, loads)  // the last page asks for nothing more
        assertEquals(11, pages.itemCount)
        pages.setState(PageState.ERROR)
        // ERROR collapses the list to a single row.
        assertEquals(1, pages.itemCount)
        // the footer row comes and goes alone; the error row replaces every row
        assertEquals(listOf("inserted 0", "all", "inserted 10", "removed 11", "all"), signals)
    }

    @Test
    fun loginReceiverRoutesByTheResultAndTheLoginMode() {
        val calls = mutableListOf<String>()
        val receiver = LoginResultReceiver(LoginFlowFragment.LOGIN_ACTION).apply {
            loginListener = object : LoginListener {
                override fun onSuccess(userInfo: UserInfo) { calls.add("login ${userInfo.userId}") }
                override fun onFail(error: Error) { calls.add("fail ${error.message}") }
            }
            manageAccountListener = object : ManageAccountListener {
                override fun onSwitchAccountSuccess(userInfo: UserInfo) { calls.add("switch") }
                override fun onBoundAccountSuccess(userInfo: UserInfo) { calls.add("bound") }
                override fun onClose() { calls.add("close") }
            }
        }
        val user = UserInfo().apply { userId = "u" }
        val context = RuntimeEnvironment.getApplication()
        // A bind-account quick login calls the login listener and then onBoundAccountSuccess.
        receiver.deliver(context, PageEvent(user, null, bundleOf("login_mode" to LoginMode.QuickLogin(QuickLoginMode.BindAccount))))
        // A success with no mode calls the login listener and then onClose.
        receiver.deliver(context, PageEvent(user))
        // A null user with a message calls onFail with that message and then onClose.
        receiver.deliver(context, PageEvent(null, "denied"))
        assertEquals(listOf("login u", "bound", "login u", "close", "fail denied", "close"), calls)
    }

    @Test
    fun userIdIsCutAtTheFirstDash() = runBlocking {
        SdkCore.init(RuntimeEnvironment.getApplication())
        val flow = LoginFlowFragment()  // not shown: it takes the user and goes no further
        // "123-abc-x" should become "123", and "456" has no dash so it stays as it is.
        val configs = listOf("123-abc-x", "456").map { UserConfig(userInfo = UserInfo().apply { userId = it }) }
        configs.forEach { UserIdTrimmer(flow)(it) }
        // A config with no userInfo must pass through without throwing.
        UserIdTrimmer(flow)(UserConfig())
        assertEquals(listOf("123", "456"), configs.map { it.userInfo!!.userId })
    }
}
