/*
 * User events of the setup screen. The controller implements them, and the scene passes them to
 * its holder.
 */
package com.dalvebex.share.scenes.setup

abstract class SetupUIObserver {
    abstract fun onRefreshAvatarPressed()
    abstract fun onNextButtonPressed()
    abstract fun onLocationSwitched(checked: Boolean)
    abstract fun onFilesSwitched(checked: Boolean)
    abstract fun onNickNameTextChanged(text: String)
    abstract fun onHelpPressed()
}
