/*
 * Tests the profile flow between Main and Setup through real launched intents. TestHost.follow
 * pops each intent that was sent and builds its target from it. Tapping the avatar opens Setup in
 * update mode, prefilled from the stored account. Saving writes a new ActiveAccount with the same
 * uuid and returns to Main, which shows a dialog and a toast. The avatar tap is refused during a
 * transfer, and a title tap swaps title and subtitle for 2 s.
 */
package com.dalvebex.share.scenes.main

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dalvebex.share.R
import com.dalvebex.share.TestHost
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.db.models.ActiveAccount
import com.dalvebex.share.scenes.main.data.SharingState
import com.dalvebex.share.scenes.setup.SetupActivity
import com.dalvebex.share.scenes.setup.SetupSceneModel
import com.dalvebex.share.utils.ui.ProfileAvatar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The profile on Main: editing it in Setup, and the title's hidden reward. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Test
    fun avatarOpensSetupInUpdateModeAndSaveReturnsToMain() {
        val account = TestHost.storeAccount("Ana", ProfileAvatar.CAT)
        TestHost.start(MainActivity::class.java).findViewById<View>(R.id.user_avatar).performClick()
        val setup = TestHost.follow(SetupActivity::class.java).get()
        val model = setup.model as SetupSceneModel
        assertTrue(model.isUpdate)
        assertEquals(ProfileAvatar.CAT, model.avatar)
        val nickname = setup.findViewById<EditText>(R.id.nick_text_edit)
        assertEquals("Ana", nickname.text.toString())
        val save = setup.findViewById<TextView>(R.id.btn_next)
        assertEquals("Save", save.text.toString())

        nickname.setText("Tina B")
        save.performClick()
        // Only the nickname changes; the uuid and avatar are kept from the stored account.
        assertEquals(ActiveAccount("Tina B", ProfileAvatar.CAT, account.uuid), ActiveAccount.loadFromStorage(TestHost.storage()))
        TestHost.follow(MainActivity::class.java)
        // After this save, the Main that comes back has set HasUnlockedTina4 and shows the
        // tina_dialog message, with the toast as well.
        assertTrue(TestHost.storage().getBool(KeyValueStorage.StringKey.HasUnlockedTina4, false))
        assertEquals(setup.getString(R.string.tina_dialog),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message).text.toString())
        assertEquals("Settings updated", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backFromUpdateReturnsToMain() {
        TestHost.storeAccount()
        TestHost.start(MainActivity::class.java).findViewById<View>(R.id.user_avatar).performClick()
        TestHost.follow(SetupActivity::class.java).get().onBackPressed()
        // follow asserts that the next launched activity is Main, so Back from update mode must
        // start Main, not merely finish.
        TestHost.follow(MainActivity::class.java)
    }

    @Test
    fun avatarDoesNotOpenSetupDuringATransfer() {
        TestHost.storeAccount()
        val main = TestHost.start(MainActivity::class.java)
        (main.controller as MainController).model.state = SharingState.Receiving()
        main.findViewById<View>(R.id.user_avatar).performClick()
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals("Not possible during a transfer", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun titleTapShowsTheSubtitleForTwoSeconds() {
        TestHost.storeAccount()
        val main = TestHost.start(MainActivity::class.java)
        val title = main.findViewById<View>(R.id.elapp_title)
        val subtitle = main.findViewById<View>(R.id.es_elapp)
        title.performClick()
        assertEquals(View.VISIBLE, subtitle.visibility)
        assertEquals(View.GONE, title.visibility)
        // After 2000 ms of looper time the posted restore runs and swaps the views back.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, subtitle.visibility)
        assertEquals(View.VISIBLE, title.visibility)
    }
}
