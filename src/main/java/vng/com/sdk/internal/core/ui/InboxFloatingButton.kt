/*
 * The app inbox's floating button over the game: a small panel window at the screen's edge; a tap
 * opens the inbox.
 */
package vng.com.sdk.internal.core.ui

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.rendario.totalfootball.sea.R as AppR
import vng.com.sdk.internal.core.helper.extensions.dpToPx
import vng.com.sdk.internal.core.helper.extensions.setOnSafeClickListener
import vng.com.sdk.internal.core.ui.base.BaseOverlay

/**
 * Shows a floating inbox button over the game as an overlay. The button's view is built in code
 * and wrapped as its binding. Its window params pin it to the screen's end edge, and each show
 * wires taps to onClick.
 */
class InboxFloatingButton(private val onClick: (View) -> Unit) : BaseOverlay<InboxFloatingButton.FabBinding>() {

    /**
     * Lets BaseOverlay treat a TextView built in code as a ViewBinding, with the TextView itself
     * as the root.
     */
    class FabBinding(val fab: TextView) : ViewBinding {
        override fun getRoot(): View = fab
    }

    override fun createBinding(inflater: LayoutInflater): FabBinding {
        val fab = TextView(inflater.context).apply {
            id = vng.com.sdk.R.id.fab
            setText(AppR.string.sdk_inbox)
            setBackgroundResource(AppR.drawable.sdk_diablog_button)
            setTextColor(0xFFFFFFFF.toInt())
            // Padding is 12dp on the sides and 8dp on top and bottom, each converted to pixels.
            setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8))
        }
        return FabBinding(fab)
    }

    /**
     * Starts from the overlay's top params and narrows the width to the text. It then pins the
     * button to the end edge, vertically centred.
     */
    override fun createLayoutParams(): WindowManager.LayoutParams = createTopParams().apply {
        width = WindowManager.LayoutParams.WRAP_CONTENT
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
    }

    /**
     * Runs on each show, so the listener is set again every time the button appears. The clicked
     * view is passed to onClick.
     */
    override fun onShow() {
        binding.fab.setOnSafeClickListener(onClick)
    }
}
