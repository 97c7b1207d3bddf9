/*
 * Asks the user whether to accept an incoming file transfer described by a CMDList.FileRequest,
 * showing the sender's avatar and name, the file name or count, the size and a type icon. show
 * inflates file_request_dialog and hands it to createDialog, which displays and styles a
 * non-cancelable window, wires accept and deny, then fills in the data. Each button reports its
 * choice to the optional MainUIObserver with the clientIp string and then dismisses the dialog;
 * with a null observer the buttons only close it. The context must be an AppCompatActivity for the
 * inflater cast in show to succeed.
 */
package com.dalvebex.share.scenes.main.ui

import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dalvebex.share.R
import com.dalvebex.share.db.FileTypes
import com.dalvebex.share.scenes.main.MainUIObserver
import com.dalvebex.share.services.data.CMDList
import com.dalvebex.share.utils.UIMessage
import com.dalvebex.share.utils.Utility
import com.dalvebex.share.utils.file.FileUtils
import com.dalvebex.share.utils.getLocalizedUIMessage
import com.dalvebex.share.utils.ui.ProfileAvatar
import de.hdodenhof.circleimageview.CircleImageView

class FileRequestDialog(val context: Context) {
    private val res: Resources = context.resources
    private var dialog: AlertDialog? = null

    fun show(uiObserver: MainUIObserver?, fileRequestData: CMDList.FileRequest, clientIp: String) {
        val builder = AlertDialog.Builder(context)
        val inflater = (context as AppCompatActivity).layoutInflater
        val view = inflater.inflate(R.layout.file_request_dialog, null)

        builder.setView(view)

        // clientIp is passed on as the id that both observer callbacks receive.
        dialog = createDialog(uiObserver, view, builder, fileRequestData, clientIp)
    }

    private fun createDialog(
        uiObserver: MainUIObserver?,
        dialogView: View,
        dialogBuilder: AlertDialog.Builder,
        fileRequestData: CMDList.FileRequest,
        id: String
    ): AlertDialog {

        val width = res.getDimension(R.dimen.dialog_width).toInt()
        val dialog = dialogBuilder.create()
        val window = dialog.window

        // Showing first means the size, gravity and background set below apply to the window
        // already on screen.
        dialog.show()
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        window?.setGravity(Gravity.CENTER_VERTICAL)

        val drawable =
            ContextCompat.getDrawable(dialogView.context, R.drawable.dialog_label_chooser_shape)
        window?.setBackgroundDrawable(drawable)

        // Back and outside taps are disabled, so the dialog can only be closed through accept or
        // deny, each of which notifies the observer before dismissing.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        assignButtonEvents(uiObserver, dialogView, dialog, fileRequestData, id)

        setupData(dialogView, fileRequestData)

        return dialog
    }

    private fun assignButtonEvents(
        uiObserver: MainUIObserver?,
        view: View,
        dialog: AlertDialog,
        fileRequestData: CMDList.FileRequest,
        id: String
    ) {
        val acceptButton = view.findViewById<TextView>(R.id.accept)
        val denyButton = view.findViewById<TextView>(R.id.deny)

        acceptButton.setOnClickListener {
            uiObserver?.onAcceptFileRequest(fileRequestData, id)
            dialog.dismiss()
        }

        denyButton.setOnClickListener {
            uiObserver?.onCancelFileRequest(fileRequestData, id)
            dialog.dismiss()
        }
    }

    private fun setupData(dialogView: View, fileRequestData: CMDList.FileRequest) {
        // Only exactly one file gets its own name, size and type icon; any other count, including
        // zero, takes the aggregate branch.
        if (fileRequestData.files.size == 1) {
            val file = fileRequestData.files.first()
            dialogView.findViewById<TextView>(R.id.file_name).text = FileUtils.getName(file.filepath)
            dialogView.findViewById<TextView>(R.id.file_data).text =
                Utility.humanReadableByteCount(file.size, true)

            // The icon is picked from the file path by FileUtils.getAttachmentTypeFromPath.
            dialogView.findViewById<ImageView>(R.id.file_thumb)
                .setImageResource(FileUtils.getAttachmentTypeFromPath(file.filepath).drawableImage)


            // The single-file title is formatted with the sender name only.
            dialogView.findViewById<TextView>(R.id.title).text = getLocalizedUIMessage(
                dialogView.context,
                UIMessage(
                    R.string.file_request_dialog_title,
                    fileRequestData.senderName
                )
            )


        } else {
            // The else branch shows a count label, the summed size and the MULTIPLE icon; for
            // example three files of 1000, 2000 and 500 bytes show a total of 3500 bytes as
            // formatted by Utility.humanReadableByteCount, and an empty list shows a count of 0
            // and a total of 0.
            dialogView.findViewById<TextView>(R.id.file_name).text =
                getLocalizedUIMessage(
                    dialogView.context,
                    UIMessage(R.string.many_files, fileRequestData.files.size)
                )
            dialogView.findViewById<TextView>(R.id.file_data).text =
                Utility.humanReadableByteCount(fileRequestData.files.sumOf { it.size }, true)

            dialogView.findViewById<ImageView>(R.id.file_thumb)
                .setImageResource(FileTypes.MULTIPLE.drawableImage)


            // The plural title is formatted with both the sender name and the file count.
            dialogView.findViewById<TextView>(R.id.title).text = getLocalizedUIMessage(
                dialogView.context,
                UIMessage(
                    R.string.files_request_dialog_title,
                    fileRequestData.senderName, fileRequestData.files.size
                )
            )
        }

        // The avatar is set after either branch, so both cases show the sender's picture chosen
        // from avatarCode.
        dialogView.findViewById<CircleImageView>(R.id.profile_picture)
            .setImageResource(ProfileAvatar.fromInt(fileRequestData.avatarCode).avatar)
    }
}
