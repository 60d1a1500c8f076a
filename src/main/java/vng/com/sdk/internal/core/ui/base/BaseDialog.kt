/*
 * Base of the SDK's dialogs: a message, a title and up to three buttons; a button press goes to the
 * [DialogClickListener] with the button's id. [T] and [L] are the type of the dialog and of its
 * listener.
 */
package vng.com.sdk.internal.core.ui.base

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

open class BaseDialog<T : BaseDialog<T, L>, L : BaseDialog.DialogClickListener>(
    private val context: Context,
    val message: String?,
    val title: String? = null,
    val buttons: List<ButtonSpec> = emptyList(),
) {
    var listener: L? = null
    var onDismiss: (() -> Unit)? = null
    private var dialog: AlertDialog? = null

    class ButtonLabel(val text: String)

    class DialogButton(private val id: Int) {
        fun getId(): Int = id
    }

    /** A button: its label, text colour (-1: the theme's), bold or not, id and background. */
    class ButtonSpec(
        val label: ButtonLabel,
        val textColor: Int,
        val isBold: Boolean,
        val button: DialogButton,
        var background: Int = 0,
    ) {
        fun withBackground(resId: Int): ButtonSpec = apply { background = resId }
    }

    interface DialogClickListener {
        fun onClick(dialog: BaseDialog<*, *>, simpleButton: DialogButton)
    }

    fun show() {
        val builder = AlertDialog.Builder(context).setMessage(message).setCancelable(false)
        title?.let { builder.setTitle(it) }
        val kinds = intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
        buttons.take(3).forEachIndexed { index, spec ->
            val onClick = DialogInterface.OnClickListener { _, _ -> onButton(spec.button) }
            when (kinds[index]) {
                DialogInterface.BUTTON_POSITIVE -> builder.setPositiveButton(spec.label.text, onClick)
                DialogInterface.BUTTON_NEGATIVE -> builder.setNegativeButton(spec.label.text, onClick)
                else -> builder.setNeutralButton(spec.label.text, onClick)
            }
        }
        builder.setOnDismissListener { onDismiss?.invoke() }
        dialog = builder.show()
    }

    /** A press: with no listener, the dialog just closes. */
    protected open fun onButton(button: DialogButton) {
        val current = listener
        if (current == null) dismiss() else current.onClick(this, button)
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
