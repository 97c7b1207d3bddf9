/*
 * The base class each scene implements, with lifecycle, back-press, permission and menu callbacks.
 * The host is kept private, so subclasses must receive their own reference to reach it.
 */
package com.dalvebex.share.scenes

import com.dalvebex.share.IHostActivity

abstract class SceneController(private val host: IHostActivity) {

  abstract val menuResourceId: Int?

  abstract fun onBackPressed(): Boolean

  abstract fun onStart(activityMessage: ActivityMessage?): Boolean
  abstract fun onResume(activityMessage: ActivityMessage?): Boolean
  abstract fun onPause()
  abstract fun onStop()

  /**
   * Receives Android's permission-result triple; each index of grantResults matches the same index
   * in permissions.
   */
  abstract fun requestPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
  abstract fun onMenuChanged(menu: IHostActivity.IActivityMenu)
  abstract fun onOptionsItemSelected(itemId: Int)
}
