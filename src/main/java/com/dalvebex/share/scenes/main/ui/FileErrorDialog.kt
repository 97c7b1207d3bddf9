/*
 * Shows a modal error popup whose text comes from a UIMessage and which closes only through its
 * accept button. show inflates file_error_dialog, and createDialog displays the dialog before
 * sizing, centering and styling its window, then fills in the text and wires the button. The
 * context must be an AppCompatActivity, since show casts it to get the layout inflater; any other
 * context makes that cast throw.
 */
package com.dalvebex.share.scenes.main.ui

import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dalvebex.share.R
import com.dalvebex.share.utils.UIMessage
import com.dalvebex.share.utils.getLocalizedUIMessage

class FileErrorDialog(val context: Context) {
    private val res: Resources = context.resources

    private var dialog: AlertDialog? = null
    fun show(message: UIMessage) {
        val builder = AlertDialog.Builder(context)
        val inflater = (context as AppCompatActivity).layoutInflater
        val view = inflater.inflate(R.layout.file_error_dialog, null)

        builder.setView(view)

        dialog = createDialog(view, builder, message)
    }

    private fun createDialog(
        dialogView: View,
        dialogBuilder: AlertDialog.Builder,
        message: UIMessage,
    ): AlertDialog {

        // getDimension gives the size in pixels as a float, which is truncated to an Int for
        // setLayout.
        val width = res.getDimension(R.dimen.dialog_width).toInt()
        val dialog = dialogBuilder.create()
        val window = dialog.window

        // The dialog is shown before its window is sized and styled, so the width, gravity and
        // background below act on the displayed window.
        dialog.show()
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        window?.setGravity(Gravity.CENTER_VERTICAL)

        val drawable =
            ContextCompat.getDrawable(dialogView.context, R.drawable.dialog_label_chooser_shape)
        window?.setBackgroundDrawable(drawable)

        // With both flags off, the back key and taps outside do nothing, leaving the accept button
        // as the only way to close it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        dialogView.findViewById<TextView>(R.id.error_message).text =
            getLocalizedUIMessage(dialogView.context, message)

        assignButtonEvents(dialogView, dialog)

        return dialog
    }

    private fun assignButtonEvents(view: View, dialog: AlertDialog) {
        val acceptButton = view.findViewById<TextView>(R.id.accept)

        acceptButton.setOnClickListener {
            dialog.dismiss()
        }
    }
}
