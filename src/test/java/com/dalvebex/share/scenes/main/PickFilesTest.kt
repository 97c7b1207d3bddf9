/*
 * Drives MainActivity's file selection on the main thread. pick walks the real flow: the button,
 * the permission request, the granted result and then the document picker's result. The tests then
 * check the file card, the dialogs and the controller's SharingState. The limits tested are 30
 * files and 10 GiB per file. Content URIs are copied in the background behind a preparing dialog,
 * and photos and shares come in through their own entry points. Every path calls freshModels
 * first, so MainSceneModel starts empty.
 */
package com.dalvebex.share.scenes.main

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.dalvebex.share.BaseActivity
import com.dalvebex.share.FilesProvider
import com.dalvebex.share.R
import com.dalvebex.share.TestHost
import com.dalvebex.share.scenes.main.data.SharingState
import com.dalvebex.share.utils.Constants
import com.dalvebex.share.utils.PhotoUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile

/** Files come in through the picker and through shares from other apps. */
@RunWith(RobolectricTestRunner::class)
class PickFilesTest {
    private lateinit var activity: ActivityController<MainActivity>
    /**
     * These are getters, so they always read the activity that pick or a test built last.
     */
    private val main get() = activity.get()
    private val controller get() = main.controller as MainController

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    /** The file button, the storage permission, then the picker returning these URIs. */
    private fun pick(vararg uris: Uri) {
        TestHost.storeAccount()
        TestHost.freshModels()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.findViewById<View>(R.id.file_btn).performClick()
        // Clicking the button must first ask for storage permission, and the picker only opens
        // after the granted result.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        TestHost.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Robolectric does not answer permission requests, so the granted result is delivered by
        // hand with the request code's ordinal.
        main.onRequestPermissionsResult(BaseActivity.RequestCode.writeAccess.ordinal,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        // The activity is paused and stopped while the picker covers it, and the result is
        // delivered after restart and before resume, in Android's order.
        activity.pause().stop().restart()
        val result = Intent().apply {
            // The picker returns its selections as ClipData, built from the first URI with the
            // rest added, so pick needs at least one URI.
            clipData = ClipData.newRawUri("", uris.first()).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
        }
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, result)
        activity.resume()
    }

    @Test
    fun pickedFileShowsWithTapToSendAndXCancels() {
        pick(Uri.fromFile(TestHost.file("report.pdf", ByteArray(10))))
        assertEquals("report.pdf", text(R.id.file_name))
        assertEquals("Tap a device to send", text(R.id.file_status))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.file).visibility)
        main.findViewById<View>(R.id.remove_file).performClick()
        assertTrue(controller.model.state is SharingState.Idle)
        assertEquals(View.GONE, main.findViewById<View>(R.id.file).visibility)
    }

    @Test
    fun severalFilesShowACount() {
        pick(Uri.fromFile(TestHost.file("a.txt", ByteArray(1))), Uri.fromFile(TestHost.file("b.txt", ByteArray(1))))
        assertEquals("2 files picked", text(R.id.file_name))
    }

    @Test
    fun moreThanThirtyFilesShowTheErrorDialog() {
        // Picks 31 files, one over the limit, which is refused with the dialog and leaves the
        // state Idle.
        pick(*Array(31) { Uri.fromFile(TestHost.file("f$it.txt", ByteArray(1))) })
        assertEquals("You can send at most 30 files at once.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.error_message).text.toString())
        assertTrue(controller.model.state is SharingState.Idle)
    }

    @Test
    fun fileOverTenGibShowsTheErrorDialog() {
        val huge = File(TestHost.app.filesDir, "huge.bin")
        // setLength gives the file 10 × 1024³ + 1 = 10 737 418 241 bytes without writing any data,
        // one byte over the limit.
        RandomAccessFile(huge, "rw").use { it.setLength(10L * 1024 * 1024 * 1024 + 1) }
        pick(Uri.fromFile(huge))
        assertEquals("The file is larger than 10.0 GiB.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.error_message).text.toString())
        huge.delete()
    }

    @Test
    fun contentUriIsCopiedWhileThePreparingDialogShows() {
        FilesProvider.register()
        // 200 000 bytes of a repeating 0..255 pattern (toByte wraps), so a truncated or reordered
        // copy fails the content check.
        val bytes = ByteArray(200_000) { it.toByte() }
        pick(FilesProvider.uriOf("photo.jpg", bytes))
        val preparing = ShadowDialog.getLatestDialog()
        assertEquals(activityString(R.string.preparing_file), preparing.findViewById<TextView>(R.id.message).text.toString())
        // The copy runs off the main thread, so waitFor pumps the looper until the state becomes
        // FilePicked.
        TestHost.waitFor("the copy") { controller.model.state is SharingState.FilePicked }
        // After the copy the dialog still shows full progress and the count of one file.
        assertEquals(100, preparing.findViewById<ProgressBar>(R.id.progress_bar).progress)
        assertEquals("File 1 of 1", preparing.findViewById<TextView>(R.id.file_name).text.toString())
        assertEquals("photo.jpg", text(R.id.file_name))
        // The picked entry points at the local copy, not the content URI, and its bytes must equal
        // the source.
        val copy = File(controller.model.filesData.single().filepath)
        assertTrue(copy.readBytes().contentEquals(bytes))
    }

    private fun activityString(id: Int) = main.getString(id)

    @Test
    fun contentUriThatCannotBeReadShowsItsMessage() {
        FilesProvider.register()
        val uri = FilesProvider.uriOf("gone.jpg", ByteArray(10))
        // Deletes the file behind the URI after the URI is made, so opening it during the copy
        // fails.
        File(TestHost.app.cacheDir, "provided/gone.jpg").delete()
        pick(uri)
        TestHost.waitFor("the failure") { ShadowToast.getTextOfLatestToast()?.startsWith("Error: ") == true }
        // A failed copy shows an "Error: " toast and leaves no files and an Idle state.
        assertTrue(controller.model.state is SharingState.Idle)
        assertTrue(controller.model.filesData.isEmpty())
    }

    @Test
    fun takenPhotoArrivesPicked() {
        TestHost.storeAccount()
        TestHost.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TestHost.freshModels()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val photo = TestHost.file("photo.jpg", ByteArray(10))
        (BaseActivity::class.java.getDeclaredMethod("getPhotoUtil").apply { isAccessible = true }.invoke(main) as PhotoUtil.Default).photoFile = photo
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Starting with the camera request code lets receiveResult deliver to that code with the
        // same intent.
        main.startActivityForResult(camera, Constants.Photo.REQUEST_CODE_CAMERA)
        activity.pause().stop().restart()
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, Intent())
        activity.resume()
        assertEquals("photo.jpg", text(R.id.file_name))
    }

    @Test
    fun sharedFileArrivesPicked() {
        TestHost.storeAccount()
        TestHost.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TestHost.freshModels()
        val file = TestHost.file("song.mp3", ByteArray(5))
        val intent = Intent(TestHost.app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("audio/mpeg")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        // A single-URI ACTION_SEND is handled during setup, so the file card shows with no further
        // step.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertEquals("song.mp3", text(R.id.file_name))
    }

    @Test
    fun sharedTextGoesToTheClipboardAndAnEmptyShareShowsTheError() {
        TestHost.storeAccount()
        TestHost.freshModels()
        val text = Intent(TestHost.app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(text).putExtra(Intent.EXTRA_TEXT, "some words")).setup()
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("some words", clipboard.primaryClip!!.getItemAt(0).text.toString())

        TestHost.freshModels()
        // A second activity receives an empty EXTRA_TEXT; the models are reset again so the first
        // share's state does not carry over.
        Robolectric.buildActivity(MainActivity::class.java, Intent(text).putExtra(Intent.EXTRA_TEXT, "")).setup()
        assertEquals("Nothing to share", ShadowToast.getTextOfLatestToast())
    }
}
