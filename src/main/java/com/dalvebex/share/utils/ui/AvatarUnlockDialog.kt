/*
 * Shows a modal dialog with a profile avatar picture, a localized message and an OK button that
 * closes it. showDialog inflates the layout through the context, which must be a BaseActivity.
 * createDialog then builds, shows and styles the AlertDialog and fills in its views. The dialog is
 * kept in a field so the OK button and isShowing can reach it. A second showDialog call replaces
 * the stored reference with the new dialog.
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
import de.hdodenhof.circleimageview.CircleImageView

class AvatarUnlockDialog(val context: Context) {
    private val res = context.resources
    private var dialog: AlertDialog? = null

    fun showDialog(
        avatar: ProfileAvatar,
        message: UIMessage
    ) {
        // inflate layout for dialog
        val dialogBuilder = AlertDialog.Builder(context)
        // Throws ClassCastException if the context is not a BaseActivity.
        val inflater = (context as BaseActivity).layoutInflater
        // A null parent is passed because the view is handed to the builder with setView.
        val dialogView = inflater.inflate(
            R.layout.avatar_unlock_dialog, null
        )
        dialogBuilder.setView(dialogView)
        dialog = createDialog(dialogView, dialogBuilder, avatar, message)
    }

    private fun createDialog(
        dialogView: View,
        dialogBuilder: AlertDialog.Builder,
        avatar: ProfileAvatar,
        message: UIMessage
    ): AlertDialog {
        val dialogWidth = res.getDimension(R.dimen.dialog_width).toInt()
        return dialogBuilder.create().apply {
            val dialogWindow = window
            // The dialog is shown before its window is sized and placed, so the dialog_width width
            // and wrap-content height are applied to the displayed window.
            show()
            dialogWindow?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialogWindow?.setGravity(Gravity.CENTER_VERTICAL)

            val background = ContextCompat.getDrawable(dialogView.context,R.drawable.dialog_label_chooser_shape)
            // Replaces the default window background with the app's shaped dialog drawable.
            window?.setBackgroundDrawable(background)

            // Avoid dialog being cancelled when outside touched
            setCanceledOnTouchOutside(false)

            // Post init
            dialogView.findViewById<CircleImageView>(R.id.profile_picture).apply {
                setImageResource(avatar.avatar)
            }
            dialogView.findViewById<TextView>(R.id.message).apply {
                text = getLocalizedUIMessage(dialogView.context, message)
            }

            // Listen to buttons
            dialogView.findViewById<TextView>(R.id.btn_ok).apply {
                setOnClickListener {
                    // Dismisses through the stored field rather than the apply receiver; the field
                    // is assigned as soon as createDialog returns.
                    this@AvatarUnlockDialog.dialog?.dismiss()
                }
            }
        }
    }

    fun isShowing(): Boolean {
        // Returns false before showDialog has ever been called.
        return dialog?.isShowing ?: false
    }

}
