/*
 * Holds the active account's name, avatar and uuid, and stores it as one JSON string under the
 * ActiveAccount key of KeyValueStorage. The avatar is written as its enum ordinal, so the stored
 * value depends on the declaration order of ProfileAvatar, and it is read back through
 * ProfileAvatar.fromInt.
 */
package com.dalvebex.share.db.models

import android.content.Context
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.utils.ui.ProfileAvatar
import org.json.JSONObject

data class ActiveAccount(
  val name: String,
  val avatar: ProfileAvatar,
  val uuid: String
) {

  fun toJSON(): JSONObject {
    val root = JSONObject()
    root.put("avatarCode", this.avatar.ordinal)
    root.put("name", this.name)
    root.put("uuid", this.uuid)
    return root
  }

  /**
   * Saves a JSON copy with the new name and avatar but the same uuid. This instance's fields are
   * vals and stay unchanged, so callers must reload to see the update.
   */
  fun updateAccount(storage: KeyValueStorage, fullName: String, newAvatar: ProfileAvatar) {
    val update = toJSON()
    update.put("name", fullName)
    update.put("avatarCode", newAvatar.ordinal)
    storage.putString(KeyValueStorage.StringKey.ActiveAccount, update.toString())
  }

  companion object {

    /**
     * JSONObject, getString and getInt throw JSONException when the text is malformed or a key is
     * missing.
     */
    fun fromJSONString(jsonString: String): ActiveAccount {
      val root = JSONObject(jsonString)
      val name = root.getString("name")
      val avatarCode = root.getInt("avatarCode")
      val uuid = root.getString("uuid")
      return ActiveAccount(
        name = name,
        avatar = ProfileAvatar.fromInt(avatarCode),
        uuid = uuid
      )
    }

    fun loadFromStorage(context: Context): ActiveAccount? {
      return loadFromStorage(KeyValueStorage.SharedPrefs(context))
    }

    fun loadFromStorage(storage: KeyValueStorage): ActiveAccount? {
      val accountJson = storage.getString(KeyValueStorage.StringKey.ActiveAccount, "")
      // An empty string, which is the default when nothing is stored, means there is no active
      // account.
      if (accountJson.isEmpty()) return null
      return fromJSONString(accountJson)
    }
  }
}
