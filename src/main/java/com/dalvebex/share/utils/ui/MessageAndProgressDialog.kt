/*
 * Shows a modal dialog with a message, a file-count line and a progress bar for received files.
 * showDialog stores the total file count and builds the dialog. At first, progress_item is visible
 * and the count-and-bar layout is hidden. The first setProgress call swaps the two, and each call
 * updates the count text and the bar. setProgress, isShowing and dismiss are no-ops or return
 * false until showDialog has run, since the dialog field is null until then.
 */
package com.dalvebex.share.utils.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.dalvebex.share.BaseActivity
import com.dalvebex.share.R
import com.dalvebex.share.utils.UIMessage
import com.dalvebex.share.utils.getLocalizedUIMessage

class MessageAndProgressDialog(val context: Context, val message: UIMessage) {
    private val res = context.resources
    private var dialog: AlertDialog? = null
    /**
     * Total file count shown in the count text; showDialog sets it before createDialog reads it.
     */
    private var maxNumber: Int = 0
    fun showDialog(
        maxFiles: Int
    ) {
        // inflate layout for dialog
        this.maxNumber = maxFiles
        val dialogBuilder = AlertDialog.Builder(context)
        // Throws ClassCastException if the context is not a BaseActivity.
        val inflater = (context as BaseActivity).layoutInflater
        val dialogView = inflater.inflate(
            R.layout.message_and_progress_dialog, null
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
            // Shown before the window is sized so the fixed width applies to the displayed window.
            show()
            dialogWindow?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialogWindow?.setGravity(Gravity.CENTER_VERTICAL)

            val background = ContextCompat.getDrawable(dialogView.context,R.drawable.dialog_label_chooser_shape)
            window?.setBackgroundDrawable(background)
            setCanceledOnTouchOutside(false)
            // Post-define values
            dialogView.findViewById<TextView>(R.id.message).apply {
                text = getLocalizedUIMessage(this@MessageAndProgressDialog.context, message)
            }
            // The count line starts at 0 of maxNumber files.
            dialogView.findViewById<TextView>(R.id.file_name).apply {
                text = getLocalizedUIMessage(
                    this@MessageAndProgressDialog.context,
                    UIMessage(R.string.receiving_files_count, 0, maxNumber)
                )
            }
            dialogView.findViewById<ProgressBar>(R.id.progress_bar).apply {
                setProgress(0)
            }
            // We default view to progress
            dialogView.findViewById<LinearLayout>(R.id.progress_layout).apply {
                // The count-and-bar layout stays hidden and progress_item stays visible until
                // setProgress runs for the first time.
                visibility = View.GONE
            }
            dialogView.findViewById<View>(R.id.progress_item).apply {
                visibility = View.VISIBLE
            }
        }
    }

    fun setProgress(
        currentFile: Int,
        progress: Int
    ) {
        // The swap happens only once, because after the first call the layout is already visible.
        dialog?.findViewById<LinearLayout>(R.id.progress_layout)?.also { linearLayout ->
            if (linearLayout.visibility != View.VISIBLE) {
                linearLayout.visibility = View.VISIBLE
                dialog?.findViewById<View>(R.id.progress_item)?.visibility = View.GONE
            }
        }

        // currentFile is shown as given, against the total stored by showDialog.
        dialog?.findViewById<TextView>(R.id.file_name)?.apply {
            text = getLocalizedUIMessage(
                this@MessageAndProgressDialog.context,
                UIMessage(R.string.receiving_files_count, currentFile, maxNumber)
            )

        }
        dialog?.findViewById<ProgressBar>(R.id.progress_bar)?.apply {
            // The bar is set one above the given value, so a progress of 0 shows as 1 and 49 shows
            // as 50.
            setProgress(progress + 1)
        }
    }

    fun isShowing(): Boolean {
        return dialog?.isShowing ?: false
    }

    fun dismiss() {
        // Does nothing if showDialog was never called.
        dialog?.dismiss()
    }
}
