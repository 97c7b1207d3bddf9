/*
 * Drives MainActivity's reward logic through its stored counters and flags and checks which dialog
 * appears. One test starts main twice to see that the first-start avatar unlock happens only once.
 * The other seeds the sent-file counters just below their thresholds and calls
 * handleFileSentSuccessfully twice.
 */
package com.dalvebex.share.scenes.main

import android.widget.TextView
import com.dalvebex.share.R
import com.dalvebex.share.TestHost
import com.dalvebex.share.db.KeyValueStorage.StringKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The counters and flags behind the unlock dialogs, and the review every fourth sent file. */
@RunWith(RobolectricTestRunner::class)
class RewardsTest {
    private val storage = TestHost.storage()

    /**
     * A dialog without a message view yields the string "null" here, because toString is called on
     * a null text.
     */
    private fun latestMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message)?.text.toString()

    @Test
    fun firstMainStartUnlocksTheCerealAvatarOnce() {
        TestHost.storeAccount()
        val main = TestHost.start(MainActivity::class.java)
        assertTrue(storage.getBool(StringKey.HasUnlocked100K, false))
        assertTrue(ShadowDialog.getShownDialogs().any {
            it.findViewById<TextView>(R.id.message)?.text.toString() == main.getString(R.string.k100_dialog)
        })
        val shown = ShadowDialog.getShownDialogs().size
        TestHost.start(MainActivity::class.java)
        // The second start must not add any dialog, since the unlock has already been stored.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun sixthSentFileUnlocksTinaTwoAndEveryFourthAsksForReview() {
        TestHost.storeAccount()
        // Setting this first keeps the first-start unlock dialog from appearing and becoming the
        // latest dialog.
        storage.putBool(StringKey.HasUnlocked100K, true)
        val main = TestHost.start(MainActivity::class.java)
        val controller = main.controller as MainController
        // With 5 and 3 stored, the next send is the sixth toward Tina and the fourth toward
        // review. After it, SentFilesCount reads 0 and TinaFilesCount is still 5.
        storage.putInt(StringKey.TinaFilesCount, 5)
        storage.putInt(StringKey.SentFilesCount, 3)
        controller.handleFileSentSuccessfully("sent")
        assertTrue(storage.getBool(StringKey.HasUnlockedTina2, false))
        assertEquals(main.getString(R.string.tina_dialog), latestMessage())
        assertEquals(5, storage.getInt(StringKey.TinaFilesCount, 0))
        assertEquals(0, storage.getInt(StringKey.SentFilesCount, -1))

        val dialog = ShadowDialog.getLatestDialog()
        controller.handleFileSentSuccessfully("sent again")
        // The second send opens no new dialog, and the counters move on to 6 and 1.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals(6, storage.getInt(StringKey.TinaFilesCount, 0))
        assertEquals(1, storage.getInt(StringKey.SentFilesCount, -1))
    }
}
