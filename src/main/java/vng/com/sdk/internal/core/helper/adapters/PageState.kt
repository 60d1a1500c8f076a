package vng.com.sdk.internal.core.helper.adapters

/**
 * Represents the state of a paginated list UI.
 *
 * Used by [PaginatedAdapter] to switch between
 * loading, empty, data, error, and load-more layouts.
 *
 * @property value Internal integer representation (used for [RecyclerView.Adapter.getItemViewType]).
 */
enum class PageState(val value: Int) {

    /** Initial loading indicator. */
    LOADING(1),

    /** No data available. */
    EMPTY(2),

    /** Error occurred while loading data. */
    ERROR(3),

    /** Data loaded and displayed normally. */
    DATA(4),

    /** Additional pages loading. */
    LOAD_MORE(5);

    /**
     * `true` if this state represents one that displays list content.
     *
     * Includes [DATA] and [LOAD_MORE], where real items are present.
     */
    val hasContent: Boolean
        get() = when (this) {
            // Only these two states render the items list; the other three draw a single
            // placeholder row.
            DATA, LOAD_MORE -> true
            else -> false
        }

    /**
     * The values double as view types, so they must stay distinct; an unknown value maps to
     * LOADING.
     */
    companion object {
        /**
         * Returns the enum constant corresponding to the given [value].
         *
         * Defaults to [LOADING] if no match is found.
         *
         * @param value The integer value of the state.
         * @return The corresponding [PageState].
         */
        fun fromValue(value: Int) = entries.firstOrNull { it.value == value } ?: LOADING
    }
}
