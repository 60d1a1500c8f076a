package vng.com.sdk.internal.core.helper.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.bumptech.glide.Glide
import vng.com.sdk.R
import vng.com.sdk.databinding.SdkLayoutAppInboxEmptyBinding
import vng.com.sdk.databinding.SdkLayoutAppInboxErrorBinding
import vng.com.sdk.databinding.SdkLayoutAppInboxItemBinding
import vng.com.sdk.databinding.SdkLayoutAppInboxLoadMoreBinding
import vng.com.sdk.databinding.SdkLayoutAppInboxLoadingBinding
import vng.com.sdk.internal.core.data.models.InAppMessageModel
import vng.com.sdk.internal.core.helper.extensions.format
import vng.com.sdk.internal.core.helper.extensions.setOnSafeClick

internal class InboxAdapter(
    listener: InboxItemListener? = null,
    diff: DiffUtil.ItemCallback<InAppMessageModel>
) : PaginatedAdapter<InAppMessageModel, InboxAdapter.BaseViewHolder>(listener, diff) {

    /**
     * Kept with its InboxItemListener type, since the inherited listener is only a
     * PaginationListener.
     */
    private val itemListener = listener

    /**
     * Item rows use the hash of r(); the footer uses the state value, so the load-more footer and
     * the placeholder rows get different ids.
     */
    override fun getItemId(position: Int): Long {
        return if (position < items.size) {
            items[position].r().hashCode().toLong()
        } else {
            "footer_${state.value}".hashCode().toLong()
        }
    }

    class InboxItemViewHolder(
        val binding: SdkLayoutAppInboxItemBinding,
        val listener: InboxItemListener?,
    ) : BaseViewHolder(binding) {

        override fun bind(data: InAppMessageModel) {
            super.bind(data)

            // A null or blank value skips the load entirely, leaving the image view as it was.
            data.q()?.e()?.let {
                if (it.trim().isNotEmpty()) {
                    Glide.with(binding.imgLogo)
                        .load(it)
                        .placeholder(R.drawable.sdk_ic_avt)
                        .circleCrop()
                        .into(binding.imgLogo)
                }
            }

            binding.tvTime.text =
                (data.m().toLong()).format("dd/MM - HH:mm")
            binding.tvTitle.text = data.q()?.title
            binding.tvDescription.text = data.q()?.f()

            val color: Int
            val typeface: Typeface
            val context = binding.root.context
            // Only an explicit false takes the bold white style; true or a null q() falls to the
            // default branch.
            when (data.q()?.g()) {
                false -> {
                    // Unread message
                    color = ContextCompat.getColor(context, R.color.sdk_white)
                    typeface = Typeface.DEFAULT_BOLD
                }

                else -> {
                    // Read, or no inbox data
                    color =
                        ContextCompat.getColor(context, R.color.sdk_login_form_description)
                    typeface = Typeface.DEFAULT
                }

            }

            // Text color
            binding.tvTime.setTextColor(color)
            binding.tvTitle.setTextColor(color)
            binding.tvDescription.setTextColor(color)

            // Title typeface
            binding.tvTitle.typeface = typeface

            // Status read/unread
            binding.imgUnRead.visibility = when (data.q()?.g()) {
                // Same rule as the colour: the marker shows only for an explicit false.
                false -> View.VISIBLE
                else -> View.GONE
            }

            // Click event
            binding.root.setOnSafeClick {
                // Set on every bind so the click reports the item currently bound, not the one the
                // holder was created for.
                listener?.onItemClick(data)
            }
        }

    }

    override fun createDataViewHolder(parent: ViewGroup): BaseViewHolder {
        val binding = SdkLayoutAppInboxItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return InboxItemViewHolder(
            binding,
            itemListener
        )
    }

    open class ErrorViewHolder(
        val binding: SdkLayoutAppInboxErrorBinding,
        listener: InboxItemListener?
    ) : BaseViewHolder(binding) {
        /**
         * Wired once at creation; error rows are never bound, since onBindViewHolder does nothing
         * for ERROR.
         */
        init {
            binding.tvRefresh.setOnClickListener { listener?.onRetryClick() }
        }
    }

    override fun createEmptyViewHolder(parent: ViewGroup): BaseViewHolder {
        val binding = SdkLayoutAppInboxEmptyBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return BaseViewHolder(binding)
    }

    override fun createErrorViewHolder(parent: ViewGroup): BaseViewHolder {
        val binding = SdkLayoutAppInboxErrorBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ErrorViewHolder(
            binding,
            itemListener
        )
    }

    override fun createLoadMoreViewHolder(parent: ViewGroup): BaseViewHolder {
        val binding = SdkLayoutAppInboxLoadMoreBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return BaseViewHolder(binding)
    }

    override fun createLoadingViewHolder(parent: ViewGroup): BaseViewHolder {
        val binding = SdkLayoutAppInboxLoadingBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return BaseViewHolder(binding)
    }

    override fun bindItem(holder: BaseViewHolder, data: InAppMessageModel) {
        holder.bind(data)
    }

    interface InboxItemListener : PaginationListener {
        fun onItemClick(item: InAppMessageModel)
        fun onRetryClick()
    }

    /**
     * Placeholder holders use this class directly; its bind does nothing.
     */
    open class BaseViewHolder(binding: ViewBinding) : RecyclerView.ViewHolder(binding.root) {
        open fun bind(data: InAppMessageModel) {
        }
    }

}
