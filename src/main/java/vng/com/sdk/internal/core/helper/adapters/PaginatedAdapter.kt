package vng.com.sdk.internal.core.helper.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import vng.com.sdk.internal.core.helper.PaginationDefaults

/**
 * A paginated RecyclerView adapter that automatically
 * handles various UI states such as `LOADING`, `DATA`, `EMPTY`, `ERROR`, and `LOAD_MORE`.
 *
 * This adapter supports pagination via [PaginationListener],
 * dynamic data loading using `DiffUtil`, and smart "load-more" triggers.
 *
 * Subclasses must implement view creation and item binding logic.
 *
 * @param Type The type of data item in the list.
 * @param ViewHolder The type of [RecyclerView.ViewHolder] used by this adapter.
 * @property listener Optional [PaginationListener] for triggering future page loads.
 * @see PageState
 */
public abstract class PaginatedAdapter<Type : Any, ViewHolder : RecyclerView.ViewHolder>(
    val listener: PaginationListener? = null,
    diff: DiffUtil.ItemCallback<Type>
) : BaseListAdapter<Type, ViewHolder>(diff) {

    companion object {
        const val NO_POSITION = -1
    }

    /**
     * Interface for handling load-more requests.
     */
    interface PaginationListener {
        /**
         * Called when the adapter detects that it should load the next page.
         *
         * @param view The trigger [View], if required.
         * @param tag Optional [String] data to provide context to the load.
         */
        fun onLoadMore(view: View?, tag: String? = null)
    }

    private var hasMoreItems: Boolean = true
    /**
     * NO_POSITION means unset; resolveLoadOffset treats any negative value the same way.
     */
    private var loadOffset = NO_POSITION

    private var currentState: PageState = PageState.LOADING

    public val state: PageState
        get() = currentState

    /**
     * Number of data items currently held by the adapter.
     */
    val dataSize get() = items.size

    /**
     * Triggers load more when scrolled beyond [loadOffset] threshold.
     *
     * @param position The current scroll position.
     */
    private fun loadMoreIfNeeded(position: Int) {
        // Fires when the bound position is within half the offset of the end. Example: 20 items
        // and offset 10 give 20 - 5 = 15, so binding positions 16 to 19 triggers it.
        if (!isDispatchEnabled && hasMoreItems && position > dataSize - resolveLoadOffset() / 2) {
            // Enabled before the callback so further binds skip it until the next submitItems
            // disables dispatch again.
            setDispatchEnabled(true)
            listener?.onLoadMore(recyclerView)
        }
    }

    /**
     * Returns actual or default load offset.
     *
     * When [loadOffset] was not set manually.
     * resolve it by [PaginationDefaults].
     *
     * @see setLoadOffset
     */
    private fun resolveLoadOffset(): Int {
        return if (loadOffset > -1) {
            loadOffset
        } else {
            PaginationDefaults.defaultLoadOffset()
        }
    }

    /**
     * Sets the current [PageState] and refreshes the display accordingly.
     *
     * @param newState The new state to apply.
     */
    public fun setState(newState: PageState) {
        // Captured before currentState changes; the deferred block needs the previous state to
        // pick a notification.
        val oldState = state

        if (oldState != newState) {
            currentState = newState
            recyclerView?.runWhenNotComputingLayout {
                when (oldState) {
                    PageState.DATA, PageState.LOAD_MORE -> when (newState) {
                        // Index dataSize is the load-more footer row; only that row comes or goes.
                        PageState.LOAD_MORE -> notifyItemInserted(dataSize)
                        PageState.DATA -> notifyItemRemoved(dataSize)
                        else -> notifyDataSetChanged()
                    }

                    else -> {
                        // Leaving a single-placeholder state changes the row count by an arbitrary
                        // amount, so everything is rebound.
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Sets the number of items before reaching the end of the list
     * that should trigger [PaginationListener.onLoadMore].
     *
     * @param loadOffset The threshold offset.
     */
    public fun setLoadOffset(loadOffset: Int) {
        this.loadOffset = loadOffset
    }


    override fun getItemCount(): Int {
        return when (state) {
            PageState.DATA -> {
                dataSize
            }

            PageState.LOAD_MORE -> {
                // The extra row at index dataSize is the footer.
                dataSize + 1
                // since we don't know the actual number of items
                // and anyway there is a new layout to describe loading state
            }

            else -> {
                // LOADING, EMPTY and ERROR show exactly one row regardless of how many items are
                // held.
                1
            }
        }
    }

    /**
     * Show different types of row base on the [position]
     *
     */
    override fun getItemViewType(position: Int): Int {
        return when (state) {
            PageState.DATA -> PageState.DATA.value
            PageState.LOAD_MORE -> {
                if (position < dataSize) {
                    PageState.DATA.value
                } else {
                    PageState.LOAD_MORE.value
                }
            }

            PageState.LOADING -> PageState.LOADING.value
            PageState.EMPTY -> PageState.EMPTY.value
            PageState.ERROR -> PageState.ERROR.value
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (state) {
            PageState.DATA -> {
                bindItem(holder, items[position])
                loadMoreIfNeeded(position)
            }

            PageState.LOAD_MORE -> {
                // The footer row binds nothing; its holder shows only what its creator set up.
                if (position < items.size) {
                    bindItem(holder, items[position])
                    loadMoreIfNeeded(position)
                }
            }

            else -> Unit
        }
    }

    /**
     * Creates the view for the item view type using [PageState.fromValue] to identify the type.
     *
     * @see PageState
     * @see getItemViewType
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // An unrecognised view type resolves to LOADING through fromValue; DATA reaches the else
        // branch.
        return when (PageState.fromValue(viewType)) {
            PageState.LOAD_MORE -> createLoadMoreViewHolder(parent)
            PageState.LOADING -> createLoadingViewHolder(parent)
            PageState.EMPTY -> createEmptyViewHolder(parent)
            PageState.ERROR -> createErrorViewHolder(parent)
            else -> createDataViewHolder(parent)
        }
    }

    /**
     * Sets the new data and update the list of items.
     *
     * @param data The list of new data items to set.
     * @param hasMoreItems Indicates whether more pages are available.
     */
    fun setData(data: List<Type>, hasMoreItems: Boolean) {
        // Stored first so the next load-more check sees the flag for the page just received.
        this.hasMoreItems = hasMoreItems

        // This appends to the existing items; it never replaces them.
        addItems(data)
    }

    /**
     * Create an instance of DataViewHolder.
     *
     * @see bindItem
     */
    abstract fun createDataViewHolder(parent: ViewGroup): ViewHolder

    /**
     * Create an instance of EmptyViewHolder.
     *
     * The empty view holder may be used by the application to indicate as no data available.
     */
    abstract fun createEmptyViewHolder(parent: ViewGroup): ViewHolder


    /**
     * Create an instance of ErrorViewHolder.
     */
    abstract fun createErrorViewHolder(parent: ViewGroup): ViewHolder

    /**
     * Create an instance of LoadMoreViewHolder.
     *
     * The load more view holder may be used by the application as a displaying additional data is going to be loaded.
     */
    abstract fun createLoadMoreViewHolder(parent: ViewGroup): ViewHolder

    /**
     * Create an instance of LoadingViewHolder.
     *
     * The loading view holder may be used by the application as displaying initial data is going to be loaded.
     */
    abstract fun createLoadingViewHolder(parent: ViewGroup): ViewHolder

    /**
     * Bind specific data to specific view.
     *
     * In case of multiple view typed of data, use instance of [data] to decide which binding type to apply.
     */
    abstract fun bindItem(holder: ViewHolder, data: Type)
}
