/*
 * Base for main-screen holders: each reacts to SharingState updates and may notify an optional
 * observer.
 */
package com.dalvebex.share.scenes.main.holders

import com.dalvebex.share.scenes.main.MainUIObserver
import com.dalvebex.share.scenes.main.data.SharingState

abstract class BaseMainHolder {

  var uiObserver: MainUIObserver? = null

  abstract fun updateState(state: SharingState)

}
