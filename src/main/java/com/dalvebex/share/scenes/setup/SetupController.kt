/*
 * Runs the profile setup flow: a nickname and avatar step, then a step for the location and file
 * permissions, or only the nickname step when an existing account is edited. onStart fills
 * SetupSceneModel from storage, or starts it fresh, and asks the scene to build the view for the
 * current layoutState. The private uiObserver takes every UI event, updates the model, writes to
 * KeyValueStorage and rebuilds the view when the step changes. Permission results come in through
 * requestPermissionResult and, together with the switch handlers, enable Next only when both flags
 * are true. Scene calls that reach a holder work only after attachView.
 */
package com.dalvebex.share.scenes.setup

import android.Manifest
import android.content.pm.PackageManager
import com.dalvebex.share.BaseActivity
import com.dalvebex.share.IHostActivity
import com.dalvebex.share.R
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.db.models.ActiveAccount
import com.dalvebex.share.scenes.ActivityMessage
import com.dalvebex.share.scenes.SceneController
import com.dalvebex.share.scenes.params.MainParams
import com.dalvebex.share.scenes.params.WebViewParams
import com.dalvebex.share.scenes.setup.holders.SetupLayoutState
import com.dalvebex.share.utils.Constants
import com.dalvebex.share.utils.KeyboardManager
import com.dalvebex.share.utils.UIMessage
import com.dalvebex.share.utils.ui.ProfileAvatar
import com.dalvebex.share.utils.ui.data.ActivityTransitionAnimationData
import java.util.Locale
import java.util.UUID

class SetupController(
    private val model: SetupSceneModel,
    private val scene: SetupScene,
    private val host: IHostActivity,
    private val storage: KeyValueStorage,
    private val keyboardManager: KeyboardManager
): SceneController(host) {


    /**
     * Set only in update mode, and later used by onNextButtonPressed to save the edited nickname
     * and avatar.
     */
    private var activeAccount: ActiveAccount? = null

    override val menuResourceId: Int? = null


    override fun onStart(activityMessage: ActivityMessage?): Boolean {
        if(model.isUpdate) {
            // Update mode needs a stored account. If none loads, this throws, so update mode may
            // start only after the first-run flow has saved one.
            activeAccount = ActiveAccount.loadFromStorage(storage) ?: throw NullPointerException()
            model.nickname = activeAccount!!.name
            model.avatar = activeAccount!!.avatar
            scene.attachView(model, uiObserver, keyboardManager)
            // Next starts enabled here because the fields are prefilled from the stored account.
            scene.enableNextButton(true)
        }
        else {
            storage.putBool(KeyValueStorage.StringKey.WhatsNew_1_2_0, true)
            scene.attachView(model, uiObserver, keyboardManager)
            // This must run after attachView, because setAvatar only reaches a NickNameHolder that
            // attachView has just created. An avatar already chosen, as in a recreated screen, stays.
            if (model.avatar == ProfileAvatar.NONE) setRandomAvatar() else scene.setAvatar(model.avatar)
            // Next stays disabled until onNickNameTextChanged sees a non-empty nickname.
            scene.enableNextButton(false)
        }

        return false
    }

    override fun onResume(activityMessage: ActivityMessage?): Boolean {
        return false
    }

    override fun onPause() {

    }

    override fun onStop() {

    }

    override fun onMenuChanged(menu: IHostActivity.IActivityMenu) {

    }

    override fun onOptionsItemSelected(itemId: Int) {

    }

    override fun onBackPressed(): Boolean {
        // Returns true only on the first-run nickname step. Update mode goes to the main scene
        // instead, and the permission step steps back to the nickname step.
        return when(model.layoutState) {
            is SetupLayoutState.NickName -> {
                if(model.isUpdate) {
                    host.goToScene(MainParams(), false, true)
                    false
                }
                else {
                    true
                }
            }
            is SetupLayoutState.GrantAccess -> {
                // The nickname view is rebuilt from the model, so the nickname and avatar already
                // entered are kept, but Next is disabled again.
                model.layoutState = SetupLayoutState.NickName()
                scene.attachView(model, uiObserver, keyboardManager)
                scene.enableNextButton(false)
                false
            }
        }
    }

    override fun requestPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode) {
            // Requests are matched by the RequestCode ordinal that onLocationSwitched and
            // onFilesSwitched pass to checkPermissions.
            BaseActivity.RequestCode.readAccess.ordinal -> {

                // grantResults lines up with permissions by index, so the position of the
                // permission is looked up first. If it is absent, for example when both arrays are
                // empty, nothing changes.
                val index = permissions.indexOfFirst { permission ->
                    permission == Manifest.permission.ACCESS_FINE_LOCATION
                }

                if(index < 0)
                    return

                // On denial the model flag and the switch are both reset, so the view matches what
                // the app actually holds.
                if(grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    model.locationEnabled = false
                    scene.setLocationChecked(false)
                    scene.showMessage(UIMessage(R.string.permission_failed_location))
                }
                else {
                    model.locationEnabled = true
                    checkGrantAccessNextButtonState()
                }
            }
            BaseActivity.RequestCode.writeAccess.ordinal -> {
                val index = permissions.indexOfFirst { permission ->
                    permission == Manifest.permission.WRITE_EXTERNAL_STORAGE
                }

                if(index < 0)
                    return

                if(grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    model.filesEnabled = false
                    scene.setFilesChecked(false)
                    scene.showMessage(UIMessage(R.string.permission_filepicker_rationale))
                }
                else {
                    model.filesEnabled = true
                    checkGrantAccessNextButtonState()
                }
            }
        }
    }

    private fun setRandomAvatar() {
        // Model and view get the same random pick, so the avatar shown is the one that gets saved.
        model.avatar = ProfileAvatar.getRandomAvatar(storage)
        scene.setAvatar(model.avatar)
    }

    private fun checkGrantAccessNextButtonState() {
        // Both flags must be true. For example, location true and files false leaves Next
        // disabled.
        if(model.filesEnabled && model.locationEnabled) {
            scene.enableNextButton(true)
        }
        else {
            scene.enableNextButton(false)
        }
    }

    // A nickname containing "tina" unlocks a hidden avatar
    private fun checkTinaNicknameUnlock(): ActivityMessage.UnlockAvatar? {
        // Matching is case-insensitive under the default locale, so "Tina" and "Christina" both
        // match.
        if(model.nickname.lowercase(Locale.getDefault()).contains("tina")) {
            return ActivityMessage.UnlockAvatar(KeyValueStorage.StringKey.HasUnlockedTina4)
        }
        return null
    }


    private val uiObserver = object: SetupUIObserver() {

        // Refreshing the avatar often enough unlocks a hidden avatar once
        override fun onRefreshAvatarPressed() {
            // The counter defaults to 0. Each press below the threshold stores count + 1 and picks
            // a new random avatar. Once the threshold is reached and TINA_1 is not yet unlocked,
            // the unlock happens exactly once. Later presses fall back to the else branch and keep
            // counting.
            val avatarCount = storage.getInt(KeyValueStorage.StringKey.ChangedAvatarCount, 0)
            if(avatarCount >= Constants.EasterEggs.CHANGE_AVATAR_COUNT_FOR_REWARD && !storage.getBool(KeyValueStorage.StringKey.HasUnlockedTina1, false)) {
                storage.putBool(KeyValueStorage.StringKey.HasUnlockedTina1, true)
                host.showUnlockAvatarDialog(ProfileAvatar.TINA_1, UIMessage(R.string.tina_dialog))
                host.playSound(R.raw.unlock)

                // The unlocked avatar replaces the random pick, so it is what gets saved.
                model.avatar = ProfileAvatar.TINA_1
                scene.setAvatar(model.avatar)
            }
            else {
                storage.putInt(KeyValueStorage.StringKey.ChangedAvatarCount, avatarCount + 1)
                setRandomAvatar()
            }
        }

        override fun onNextButtonPressed() {
            when(model.layoutState) {
                is SetupLayoutState.NickName -> {

                    if(model.isUpdate) {
                        // Non-null here, since onStart threw in update mode when no account
                        // loaded.
                        activeAccount?.updateAccount(storage, model.nickname, model.avatar)

                        val message = checkTinaNicknameUnlock()

                        // Only one message is sent, and an unlock message takes the place of the
                        // settings-updated notice.
                        host.goToScene(MainParams(), false, true, message ?: ActivityMessage.ShowUIMessage(
                            UIMessage(R.string.settings_updated)
                        ))
                    }
                    else {
                        // Takes the stored AppUUID, or a new random UUID as the default when none
                        // is stored. The new UUID is not written back under AppUUID here.
                        val account = ActiveAccount(model.nickname, model.avatar, storage.getString(KeyValueStorage.StringKey.AppUUID, UUID.randomUUID().toString() ) )
                        // The account is saved before the permission step, so it already exists if
                        // the user leaves during that step.
                        storage.putString(KeyValueStorage.StringKey.ActiveAccount, account.toJSON().toString())
                        model.layoutState = SetupLayoutState.GrantAccess()
                        // this is the observer itself, so the new view reports to the same
                        // handlers.
                        scene.attachView(model, this, keyboardManager)
                        scene.enableNextButton(false)
                    }
                }
                is SetupLayoutState.GrantAccess -> {
                    // The message may be null here, with no fallback notice as in the update path.
                    host.goToScene(MainParams(), false, true, checkTinaNicknameUnlock())
                }
            }
        }

        override fun onLocationSwitched(checked: Boolean) {
            // The model flag is set before the permission check, and unchecking runs the check
            // too. If checkPermissions returns true, the permission counts as already held and
            // Next is rechecked at once. Otherwise requestPermissionResult completes the update.
            model.locationEnabled = checked
            if(host.checkPermissions(BaseActivity.RequestCode.readAccess.ordinal, Manifest.permission.ACCESS_FINE_LOCATION)) {
                if(checked)
                    scene.showMessage(UIMessage(R.string.permission_already_granted_location))
                checkGrantAccessNextButtonState()
            }
        }

        override fun onFilesSwitched(checked: Boolean) {
            model.filesEnabled = checked
            if(host.checkPermissions(BaseActivity.RequestCode.writeAccess.ordinal, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if(checked)
                    scene.showMessage(UIMessage(R.string.permission_already_granted_files))
                checkGrantAccessNextButtonState()
            }
        }

        override fun onNickNameTextChanged(text: String) {
            model.nickname = text
            // Only an empty string disables Next. A nickname of spaces alone still enables it.
            if(model.nickname.isEmpty()) {
                scene.enableNextButton(false)
            }
            else {
                scene.enableNextButton(true)
            }
        }

        override fun onHelpPressed() {
            // The help page opens over the setup flow with a slide-up animation.
            host.goToScene(WebViewParams(Constants.General.HELP_DESK_URL, null), true, false, null, ActivityTransitionAnimationData(true, R.anim.slide_in_up, R.anim.stay))
        }
    }
}
