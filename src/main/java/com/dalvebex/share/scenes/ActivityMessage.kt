/*
 * A closed set of messages that a SceneController receives in onStart and onResume. Because the
 * class is sealed, a when over it can cover every case without an else branch.
 */
package com.dalvebex.share.scenes

import android.net.Uri
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.utils.UIMessage

sealed class ActivityMessage {
  /**
   * A plain class rather than an object or data class, so two instances compare by identity and
   * are never equal.
   */
  class RefreshUI : ActivityMessage()
  data class SaveFileToLocalStorage(val uri: Uri) : ActivityMessage()
  /**
   * The array is nullable, so handlers must accept null as well as an array.
   */
  data class BrowserAddAttachment(val uris: Array<Uri>?) : ActivityMessage()
  data class AddText(val text: String, val isShare: Boolean) : ActivityMessage()
  data class AddUrls(val urls: List<String>, val isShare: Boolean) : ActivityMessage()
  data class Files(val filesMetadata: List<Pair<String, Long>>, val isShare: Boolean) : ActivityMessage()
  data class AddAttachments(val filesMetadata: List<Pair<String, Long>>, val isShare: Boolean) : ActivityMessage()
  data class ShowUIMessage(val message: UIMessage) : ActivityMessage()
  data class UnlockAvatar(val keyValueString: KeyValueStorage.StringKey) : ActivityMessage()
}
