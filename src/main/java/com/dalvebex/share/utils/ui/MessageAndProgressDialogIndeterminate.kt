/*
 * Shows a modal, fixed-width dialog whose only filled-in content is a localized message, with no
 * progress updates. showDialog inflates the layout through the context, which must be a
 * BaseActivity, and createDialog builds, shows and styles the dialog. The dialog is kept in a
 * field so dismiss can close it later.
 */
package com.dalvebex.share.utils.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.dalvebex.share.BaseActivity
import com.dalvebex.share.R
import com.dalvebex.share.utils.UIMessage
import com.dalvebex.share.utils.getLocalizedUIMessage

class MessageAndProgressDialogIndeterminate(val context: Context, val message: UIMessage)  {
    private val res = context.resources
    private var dialog: AlertDialog? = null

    fun showDialog() {
        // inflate layout for dialog
        val dialogBuilder = AlertDialog.Builder(context)
        // Throws ClassCastException if the context is not a BaseActivity.
        val inflater = (context as BaseActivity).layoutInflater
        val dialogView = inflater.inflate(
            R.layout.message_and_progress_dialog_indeterminate, null
        )
        dialogBuilder.setView(dialogView)
        dialog = createDialog(dialogView, dialogBuilder)
    }

    private fun createDialog(
        dialogView: View,
        dialogBuilder: AlertDialog.Builder
    ): AlertDialog {
        val dialogWidth = res.getDimension(R.dimen.dialog_width).toInt()
        return dialogBuilder.create().apply {
            val dialogWindow = window
            // Shown before the window is sized so the dialog_width width and wrap-content height
            // apply to the displayed window.
            show()
            dialogWindow?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialogWindow?.setGravity(Gravity.CENTER_VERTICAL)

            val background = ContextCompat.getDrawable(dialogView.context,R.drawable.dialog_label_chooser_shape)
            window?.setBackgroundDrawable(background)
            // Touches outside do not close the dialog, so it stays until dismiss is called.
            setCanceledOnTouchOutside(false)
            // Post-define values
            dialogView.findViewById<TextView>(R.id.message).apply {
                text = getLocalizedUIMessage(this@MessageAndProgressDialogIndeterminate.context, message)
            }
        }
    }

    fun dismiss() {
        // Does nothing if showDialog was never called.
        dialog?.dismiss()
    }
}
