/*
 * Binds two switches, a next button and a help image in a setup view, forwarding taps and switch
 * changes to uiObserver. Initial switch states come from the constructor, and the setters let a
 * caller change them later without echoing the change back.
 */
package com.dalvebex.share.scenes.setup.holders

import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.dalvebex.share.R
import com.dalvebex.share.scenes.setup.SetupUIObserver
import de.hdodenhof.circleimageview.CircleImageView

class GrantAccessHolder(val view: View,
                        locationChecked: Boolean,
                        filesChecked: Boolean) : BaseSetupHolder() {

  private val nextButton: TextView by lazy { view.findViewById(R.id.btn_next) }
  private val locationSwitch: Switch by lazy { view.findViewById(R.id.switch_location) }
  private val filesSwitch: Switch by lazy { view.findViewById(R.id.switch_files) }
  private val helpImage: CircleImageView by lazy { view.findViewById(R.id.help) }

  init {
    setLocationChecked(locationChecked)
    setFilesChecked(filesChecked)
    nextButton.setOnClickListener {
      uiObserver?.onNextButtonPressed()
    }
    helpImage.setOnClickListener {
      uiObserver?.onHelpPressed()
    }
  }

  override fun enableNextButton(enabled: Boolean) {
    nextButton.isEnabled = enabled
  }

  fun setLocationChecked(isChecked: Boolean) {
    // Detaching the listener first keeps this programmatic change from reaching
    // onLocationSwitched; it is reattached once the new state is set.
    locationSwitch.setOnCheckedChangeListener(null)
    locationSwitch.isChecked = isChecked
    locationSwitch.setOnCheckedChangeListener { _, isChecked -> uiObserver?.onLocationSwitched(isChecked)}
  }

  fun setFilesChecked(isChecked: Boolean) {
    // Same detach, set, reattach order as setLocationChecked, so only user toggles reach
    // onFilesSwitched.
    filesSwitch.setOnCheckedChangeListener(null)
    filesSwitch.isChecked = isChecked
    filesSwitch.setOnCheckedChangeListener { _, isChecked -> uiObserver?.onFilesSwitched(isChecked) }
  }

}
