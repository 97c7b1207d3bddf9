/*
 * Builds and reads share intents. handleIntentExtras turns incoming share data into an
 * ActivityMessage for the activity. The two builders wrap a File in a FileProvider content URI and
 * grant read access, so another app can open the file or a camera app can receive it as its
 * output.
 */
package com.dalvebex.share.utils

import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.dalvebex.share.R
import com.dalvebex.share.scenes.ActivityMessage
import com.dalvebex.share.utils.file.FileUtils
import java.io.File

class IntentUtils {

    companion object {
        const val ACTION_SEND_TEXT = "android.intent.action.SEND_TEXT"
        /**
         * The action decides the cast, so SEND and SEND_MULTIPLE must carry IntentExtrasSend and
         * SEND_TEXT must carry IntentExtrasTextSend, or a ClassCastException is thrown. Empty
         * files or text give an error message, and any other action gives null.
         */
        fun handleIntentExtras(extras: IntentExtrasData): ActivityMessage? {
            return when (extras.action) {
                Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> {
                    val intent = extras as IntentExtrasData.IntentExtrasSend
                    if (intent.files.isNotEmpty())
                        ActivityMessage.Files(intent.files, true)
                    else
                        ActivityMessage.ShowUIMessage(UIMessage(R.string.file_share_error)  )
                }
                ACTION_SEND_TEXT -> {
                    val intent = extras as IntentExtrasData.IntentExtrasTextSend
                    if (intent.text.isNotEmpty())
                        ActivityMessage.AddText(intent.text, true)
                    else
                        ActivityMessage.ShowUIMessage(UIMessage(R.string.file_share_error)  )
                }
                else -> null
            }
        }

        fun createIntentToOpenFileInExternalApp(ctx : Context, file: File): Intent{
            val intentToSend = Intent(Intent.ACTION_VIEW)
            // The authority string must match a FileProvider declared for this app, or
            // getUriForFile throws.
            val data = FileProvider.getUriForFile(ctx, "com.dalvebex.share.fileProvider", file)

            intentToSend.setDataAndType(data, FileUtils.getMimeType(file.name))
            intentToSend.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            return intentToSend
        }

        fun createIntentToOpenCamera(ctx : Context, tempFile: File): Intent{
            val intentToSend = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            val photoUri = FileProvider.getUriForFile(ctx, "com.dalvebex.share.fileProvider" , tempFile)
            intentToSend.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            intentToSend.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            return intentToSend
        }
    }
}
