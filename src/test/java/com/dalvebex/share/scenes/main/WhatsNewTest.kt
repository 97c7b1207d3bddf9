/*
 * Checks the bottom sheet shown on MainActivity's first start and how often a resume event is
 * logged. The first test closes the sheet with its review button and starts main again. The second
 * rewrites ResumeEventTimer between resumes to fall on either side of three minutes.
 */
package com.dalvebex.share.scenes.main

import android.widget.Button
import com.dalvebex.share.R
import com.dalvebex.share.TestHost
import com.dalvebex.share.db.KeyValueStorage.StringKey
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WhatsNewTest {
    /**
     * Only the BottomSheetDialogs among all dialogs shown during the test count as sheets.
     */
    private fun sheets() = ShadowDialog.getShownDialogs().filterIsInstance<BottomSheetDialog>()

    @Test
    fun whatsNewShowsOnTheFirstStartOnlyAndItsReviewButtonClosesIt() {
        TestHost.storeAccount()
        TestHost.start(MainActivity::class.java)
        val sheet = sheets().single()
        assertTrue(sheet.isShowing)
        sheet.findViewById<Button>(R.id.review_btn)!!.performClick()
        assertFalse(sheet.isShowing)
        TestHost.start(MainActivity::class.java)
        // Starting main again adds no sheet, so the total stays at one.
        assertEquals(1, sheets().size)
    }

    @Test
    fun resumeLogsAnOpenAtMostEveryThreeMinutes() {
        TestHost.storeAccount()
        TestHost.freshModels()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val logged = TestHost.storage().getLong(StringKey.ResumeEventTimer, 0)
        // Setting up the activity already logged a resume, stamping ResumeEventTimer within the
        // last minute.
        assertTrue(System.currentTimeMillis() - logged < 60_000)
        val twoMinutesAgo = logged - 120_000
        TestHost.storage().putLong(StringKey.ResumeEventTimer, twoMinutesAgo)
        activity.pause().resume()
        // 120 000 ms ago is under three minutes, so this resume leaves the stamp unchanged.
        assertEquals(twoMinutesAgo, TestHost.storage().getLong(StringKey.ResumeEventTimer, 0))
        TestHost.storage().putLong(StringKey.ResumeEventTimer, logged - 200_000)
        activity.pause().resume()
        // 200 000 ms ago is past three minutes (180 000 ms), so this resume logs again and stamps
        // the current time, which is at least the first stamp.
        assertTrue(TestHost.storage().getLong(StringKey.ResumeEventTimer, 0) >= logged)
    }
}
