/*
 * Walks SetupActivity from nickname entry through the permission switches to MainActivity. It also
 * covers the hidden avatar unlock and state surviving recreation. Permission results are faked by
 * calling onRequestPermissionsResult directly, with the ordinal of a BaseActivity.RequestCode as
 * the request code. The stored ActiveAccount and the SetupSceneModel's avatar and layoutState are
 * checked after the steps that change them.
 */
package com.dalvebex.share.scenes.setup

import android.Manifest
import android.content.pm.PackageManager
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.dalvebex.share.BaseActivity
import com.dalvebex.share.R
import com.dalvebex.share.TestHost
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.db.models.ActiveAccount
import com.dalvebex.share.scenes.main.MainActivity
import com.dalvebex.share.scenes.setup.holders.SetupLayoutState
import com.dalvebex.share.utils.ui.ProfileAvatar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val storage = TestHost.storage()

    /**
     * For a grant, the permission is granted in the test host first, so a later permission check
     * agrees with the result passed in. A denial only passes PERMISSION_DENIED.
     */
    private fun answer(activity: SetupActivity, permission: String, code: BaseActivity.RequestCode, granted: Boolean) {
        if (granted) TestHost.grant(permission)
        activity.onRequestPermissionsResult(code.ordinal, arrayOf(permission),
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
    }

    @Test
    fun firstRunStoresTheAccountAndAsksForAccessThenOpensMain() {
        val activity = TestHost.start(SetupActivity::class.java)
        val next = activity.findViewById<TextView>(R.id.btn_next)
        val nickname = activity.findViewById<EditText>(R.id.nick_text_edit)
        // Next follows the nickname: it is disabled while the nickname is empty, enabled once it
        // has text, and disabled again when it is cleared.
        assertFalse(next.isEnabled)
        nickname.setText("Ana")
        assertTrue(next.isEnabled)
        nickname.setText("")
        assertFalse(next.isEnabled)
        nickname.setText("Ana")
        next.performClick()

        // Clicking next stores the account under the typed name, with the AppUUID from storage and
        // the model's avatar, and moves the layout to GrantAccess.
        val account = ActiveAccount.loadFromStorage(storage)!!
        assertEquals("Ana", account.name)
        assertEquals(storage.getString(KeyValueStorage.StringKey.AppUUID, ""), account.uuid)
        val model = activity.model as SetupSceneModel
        assertEquals(model.avatar, account.avatar)
        assertTrue(model.layoutState is SetupLayoutState.GrantAccess)

        val location = activity.findViewById<Switch>(R.id.switch_location)
        location.performClick()
        // A denied location permission unchecks the switch and shows the location failure toast.
        answer(activity, Manifest.permission.ACCESS_FINE_LOCATION, BaseActivity.RequestCode.readAccess, false)
        assertFalse(location.isChecked)
        assertEquals(activity.getString(R.string.permission_failed_location), ShadowToast.getTextOfLatestToast())
        location.performClick()
        answer(activity, Manifest.permission.ACCESS_FINE_LOCATION, BaseActivity.RequestCode.readAccess, true)
        val accessNext = activity.findViewById<TextView>(R.id.btn_next)
        // With only location granted, next on the access screen stays disabled; it becomes enabled
        // once file access is also granted.
        assertFalse(accessNext.isEnabled)
        activity.findViewById<Switch>(R.id.switch_files).performClick()
        answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, BaseActivity.RequestCode.writeAccess, true)
        assertTrue(accessNext.isEnabled)
        accessNext.performClick()
        // Next finishes setup, and the activity started next must be MainActivity.
        TestHost.follow(MainActivity::class.java)
    }

    @Test
    fun eleventhAvatarRefreshUnlocksTheHiddenAvatar() {
        val activity = TestHost.start(SetupActivity::class.java)
        val model = activity.model as SetupSceneModel
        val refresh = activity.findViewById<android.view.View>(R.id.btn_refresh)
        refresh.performClick()
        assertEquals(1, storage.getInt(KeyValueStorage.StringKey.ChangedAvatarCount, 0))
        // With 10 stored, the next refresh is the eleventh. It sets TINA_1 as the avatar, sets
        // HasUnlockedTina1 and shows the tina dialog.
        storage.putInt(KeyValueStorage.StringKey.ChangedAvatarCount, 10)
        refresh.performClick()
        assertEquals(ProfileAvatar.TINA_1, model.avatar)
        assertTrue(storage.getBool(KeyValueStorage.StringKey.HasUnlockedTina1, false))
        assertEquals(activity.getString(R.string.tina_dialog),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message).text.toString())
        refresh.performClick()
        // A further refresh leaves the count at 11.
        assertEquals(11, storage.getInt(KeyValueStorage.StringKey.ChangedAvatarCount, 0))
    }

    @Test
    fun recreatedSetupComesBackAsItWas() {
        TestHost.freshModels()
        val controller = Robolectric.buildActivity(SetupActivity::class.java).setup()
        controller.get().findViewById<EditText>(R.id.nick_text_edit).setText("Ana")
        val avatar = (controller.get().model as SetupSceneModel).avatar
        // recreate destroys the activity and rebuilds it from its saved state. The nickname text,
        // the avatar and the enabled next button must all survive.
        controller.recreate()
        val model = controller.get().model as SetupSceneModel
        assertEquals("Ana", controller.get().findViewById<EditText>(R.id.nick_text_edit).text.toString())
        assertEquals(avatar, model.avatar)
        assertTrue(controller.get().findViewById<TextView>(R.id.btn_next).isEnabled)

        controller.get().findViewById<TextView>(R.id.btn_next).performClick()
        controller.get().findViewById<Switch>(R.id.switch_files).performClick()
        answer(controller.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE, BaseActivity.RequestCode.writeAccess, true)
        controller.recreate()
        // Once file access has been granted, the rebuilt access screen has the files switch
        // checked and the location switch unchecked.
        assertTrue(controller.get().findViewById<Switch>(R.id.switch_files).isChecked)
        assertFalse(controller.get().findViewById<Switch>(R.id.switch_location).isChecked)
    }
}
