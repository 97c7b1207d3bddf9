/*
 * Shared base for setup screen holders: an observer slot and next-button toggling.
 */
package com.dalvebex.share.scenes.setup.holders

import com.dalvebex.share.scenes.setup.SetupUIObserver

abstract class BaseSetupHolder {

  var uiObserver: SetupUIObserver? = null

  abstract fun enableNextButton(enabled: Boolean)

}
