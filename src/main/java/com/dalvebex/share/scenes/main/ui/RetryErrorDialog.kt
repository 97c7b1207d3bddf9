/*
 * Offers a retry-or-cancel choice after a failure, using connection_error_dialog when isConnection
 * is true and error_dialog otherwise. createDialog shows the dialog, sizes, centers and styles its
 * window, makes it non-cancelable and wires the buttons. Both layouts must contain views with the
 * ids deny and accept, because assignButtonEvents looks them up and uses them without checking.
 * Accept calls onRetrySendFile and deny calls onCancelRetry on the optional observer with the
 * given id, and either one then dismisses the dialog.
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
import com.dalvebex.share.scenes.main.MainUIObserver

class RetryErrorDialog(val context: Context) {
    private val res: Resources = context.resources

    private var dialog: AlertDialog? = null
    fun show(isConnection: Boolean, uiObserver: MainUIObserver?, id: String) {
        val builder = AlertDialog.Builder(context)
        // The cast throws unless the context is an AppCompatActivity.
        val inflater = (context as AppCompatActivity).layoutInflater
        val view =
            if (isConnection) inflater.inflate(R.layout.connection_error_dialog, null) else inflater.inflate(
                R.layout.error_dialog,
                null
            )

        builder.setView(view)

        dialog = createDialog(view, builder, uiObserver, id)
    }

    private fun createDialog(
        dialogView: View,
        dialogBuilder: AlertDialog.Builder,
        uiObserver: MainUIObserver?,
        id: String
    ): AlertDialog {

        val width = res.getDimension(R.dimen.dialog_width).toInt()
        val dialog = dialogBuilder.create()
        val window = dialog.window

        // The window is sized and styled after show so those settings act on the displayed window.
        dialog.show()
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        window?.setGravity(Gravity.CENTER_VERTICAL)

        val drawable =
            ContextCompat.getDrawable(dialogView.context, R.drawable.dialog_label_chooser_shape)
        window?.setBackgroundDrawable(drawable)

        // The back key and outside taps do nothing, so the dialog closes only through deny or
        // accept.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        assignButtonEvents(dialogView, dialog, uiObserver, id)

        return dialog
    }

    private fun assignButtonEvents(
        view: View,
        dialog: AlertDialog,
        uiObserver: MainUIObserver?,
        id: String
    ) {
        val denyButton = view.findViewById<TextView>(R.id.deny)
        val acceptButton = view.findViewById<TextView>(R.id.accept)

        // The observer is notified before dismissal; when it is null the button only closes the
        // dialog.
        denyButton.setOnClickListener {
            uiObserver?.onCancelRetry(id)
            dialog.dismiss()
        }
        acceptButton.setOnClickListener {
            uiObserver?.onRetrySendFile(id)
            dialog.dismiss()
        }
    }
}
