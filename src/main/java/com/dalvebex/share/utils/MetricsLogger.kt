/*
 * Sends file-transfer and clipboard events to Firebase Analytics. File events carry the file path,
 * its MIME type, its size and a remote flag as bundle parameters.
 */
package com.dalvebex.share.utils

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.dalvebex.share.scenes.main.data.NSFile
import com.dalvebex.share.utils.file.FileUtils

class MetricsLogger(private val firebaseAnalytics: FirebaseAnalytics) {

  fun logAppOpened() {
    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, null)
  }

  fun logAppCustomFileEvent(
    event: String,
    isRemote: Boolean,
    filesMetadata: List<NSFile>
  ) {
    // Logs one event per file, each with its own bundle, so an empty list logs nothing.
    for (cData in filesMetadata) {
      val bundle = Bundle()
      bundle.putString("file", cData.filepath)
      bundle.putString("mime_type", FileUtils.getMimeType(cData.filepath))
      bundle.putLong("file_size", cData.size)
      bundle.putBoolean("is_remote", isRemote)
      // Only the three file event names reach Firebase. Any other name still builds a bundle for
      // each file but logs nothing.
      when (event) {
        FILE_SENT,
        FILE_RECEIVED,
        FILE_SEND_FAIL -> {
          firebaseAnalytics.logEvent(event, bundle)
        }
      }
    }
  }

  fun logAppCustomFileEvent(
    event: String,
    isRemote: Boolean
  ) {
    val bundle = Bundle()
    bundle.putBoolean("is_remote", isRemote)
    // Only CLIPBOARD_RECEIVED is logged by this overload, and every other name is ignored.
    when (event) {
      CLIPBOARD_RECEIVED -> {
        firebaseAnalytics.logEvent(event, bundle)
      }
    }
  }

  companion object {
    const val FILE_SENT = "file_sent"
    const val FILE_RECEIVED = "file_received"
    const val FILE_SEND_FAIL = "file_send_fail"
    const val CLIPBOARD_SENT = "clipboard_sent"
    const val CLIPBOARD_RECEIVED = "clipboard_received"
  }
}
