/*
 * Defines the two setup screen states and converts them to and from a small JSON object keyed by
 * the class's simple name.
 */
package com.dalvebex.share.scenes.setup.holders

import org.json.JSONObject

sealed class SetupLayoutState {

  class NickName : SetupLayoutState()
  class GrantAccess : SetupLayoutState()

  companion object {

    fun fromJSON(jsonString: String): SetupLayoutState? {
      val json = JSONObject(jsonString)
      // A type matching neither name yields null; a missing "type" key or malformed text makes
      // JSONObject throw.
      return when (json.getString("type")) {
        NickName::class.simpleName -> NickName()
        GrantAccess::class.simpleName -> GrantAccess()
        else -> null
      }
    }

    fun toJSON(state: SetupLayoutState): String {
      val json = JSONObject()
      when (state) {
        is NickName -> json.put("type", NickName::class.simpleName)
        is GrantAccess -> json.put("type", GrantAccess::class.simpleName)
      }
      return json.toString()
    }
  }

}
