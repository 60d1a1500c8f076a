package vng.com.sdk.internal.core.helper.adapters

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * Base adapter that handles the activity or fragment's items
 * and controls the state of these items automatically when updating, removing, adding them.
 *
 * @param Type The type of data stored in the adapter.
 * @param ViewHolder The type of [RecyclerView.ViewHolder] used by the adapter.
 * @param diff The [DiffUtil.ItemCallback] used to calculate item differences.
 */
abstract class BaseListAdapter<Type : Any, ViewHolder : RecyclerView.ViewHolder>(
    private val diff: DiffUtil.ItemCallback<Type>,
) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * Set only while attached; when null, submitItems still replaces items but sends no
     * notification.
     */
    internal var recyclerView: RecyclerView? = null
        set(value) {
            field = value
        }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        recyclerView = rv
    }

    override fun onDetachedFromRecyclerView(rv: RecyclerView) {
        super.onDetachedFromRecyclerView(rv)
        recyclerView = null
    }

    /**
     * The internal list of data items displayed by the adapter.
     */
    val items = mutableListOf<Type>()

    /**
     * Starts true, so no load-more callback fires before the first submit.
     */
    private var dispatchEnabled = true

    /**
     * Indicates whether dispatch is enabled.
     *
     * This is primarily used to prevent excessive loading during pagination.
     * While data loading is in progress, the UI may repeatedly call
     * [loadMoreIfNeeded] → API → [setData] → updating items → received [loadMoreIfNeeded].
     *
     * To avoid redundant API calls, only one [PaginationListener.onLoadMore] call is allowed at a time.
     * The callback is only invoked while dispatch is disabled, and invoking it enables dispatch;
     * once new items are submitted, dispatch is disabled again.
     */
    val isDispatchEnabled get() = dispatchEnabled

    /**
     * Returns the total number of items in the underline items.
     */
    override fun getItemCount(): Int = items.size

    /**
     * Every change path (add, clear, remove) goes through here, so each one also re-arms the
     * single load-more callback by disabling dispatch.
     */
    private fun submitItems(newList: List<Type>) {
        dispatchEnabled = false
        val rv = recyclerView
        if (rv == null) {
            pendingItems = null
            items.clear()
            items.addAll(newList)
            return
        }
        // Only one update is scheduled at a time; later submits replace the list it will apply.
        val scheduled = pendingItems != null
        pendingItems = newList
        if (scheduled) return

        rv.runWhenNotComputingLayout {
            val latest = pendingItems ?: return@runWhenNotComputingLayout
            pendingItems = null
            applyItems(latest)
        }
    }

    /**
     * List waiting to be applied once the RecyclerView is not computing layout.
     */
    private var pendingItems: List<Type>? = null

    private fun applyItems(newList: List<Type>) {
        // A copy is needed: the diff compares against it while items itself gets replaced.
        val oldList = items.toList()

        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldList.size
            override fun getNewListSize(): Int = newList.size

            override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean {
                return diff.areItemsTheSame(oldList[oldPos], newList[newPos])
            }

            override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
                return diff.areContentsTheSame(oldList[oldPos], newList[newPos])
            }
        })

        // The list is replaced before dispatch, so any rebind caused by the updates reads the new
        // contents.
        items.clear()
        items.addAll(newList)

        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * RecyclerView has problems with the notifications while the layout is being computed.
     * This sometimes throws an exception.
     * That’s why we postpone the dispatch until layout is finished, otherwise it can cause exceptions.
     */
    fun RecyclerView.runWhenNotComputingLayout(block: () -> Unit) {
        // Runs synchronously when possible; otherwise retries every 500 ms until the layout pass
        // ends, with no limit on retries.
        if (!isComputingLayout) {
            block()
            return
        }

        val delayMillis = 500L
        this.postDelayed({
            runWhenNotComputingLayout(block)
        }, delayMillis)
    }


    /**
     * Sets the dispatch enabled state.
     *
     * @param value `true` to enable dispatch, `false` to disable it.
     */
    fun setDispatchEnabled(value: Boolean) {
        dispatchEnabled = value
    }

    /**
     * Returns the item at the specified [position].
     *
     * @param position The position to query.
     * @return The data of type [Type] at that position.
     */
    fun getItem(position: Int) = items[position]

    /**
     * Adds a list of items to the end of the current dataset.
     *
     * @param data The list to append.
     */
    fun addItems(data: List<Type>) {
        val newList = (pendingItems ?: items) + data
        submitItems(newList)
    }

    /**
     * Adds a single [item] to the dataset, or notifies change if it already exists.
     *
     * @param item The item to add.
     */
    fun addItem(item: Type) {
        // Equality here comes from Type's equals, not from diff; a match only refreshes that row.
        val current = pendingItems ?: items
        if (current.contains(item)) {
            if (item in items) notifyItemChanged(items.indexOf(item))
            return
        }
        val newList = current + item
        submitItems(newList)
    }

    /**
     * Clears all items in the adapter.
     */
    fun clearItems() {
        submitItems(emptyList())
    }

    /**
     * Removes the item at the given [position] with animation.
     *
     * @param position The index of the item to remove.
     */
    fun removeItem(position: Int) {
        // Out-of-range positions are ignored without any notification.
        val current = pendingItems ?: items
        if (position in current.indices) {
            val newList = current.toMutableList()
            newList.removeAt(position)
            submitItems(newList)
        }
    }
}
