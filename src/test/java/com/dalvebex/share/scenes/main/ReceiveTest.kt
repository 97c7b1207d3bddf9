/*
 * Plays the sending peer over a real socket to the app's share server on loopback. connect starts
 * Main online and opens a socket to the port Peer derives from this device's UUID. Each test
 * writes Peer frames, waits for the request dialog where one is needed, and reads replies with
 * Peer.await. The replies expected are 101 after accept, 102 after deny, and 104 once files or
 * clipboard text have arrived. Saved files are checked byte for byte in the public Downloads
 * folder, and @After stops the service so the server socket is released.
 */
package com.dalvebex.share.scenes.main

import android.content.ClipboardManager
import android.content.Context
import android.os.Environment
import android.widget.TextView
import com.dalvebex.share.Peer
import com.dalvebex.share.R
import com.dalvebex.share.TestHost
import com.dalvebex.share.db.KeyValueStorage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import com.dalvebex.share.scenes.main.holders.MainLayoutState
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.Socket
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ReceiveTest {
    private lateinit var activity: MainActivity
    private val controller get() = activity.controller as MainController

    @After
    fun stop() = controller.stopService()

    private fun connect(): Socket {
        activity = TestHost.startMainOnline()
        val uuid = TestHost.storage().getString(KeyValueStorage.StringKey.AppUUID, "")
        // The port is computed from the same stored UUID the app uses, so the socket reaches this
        // device's server.
        return Socket("127.0.0.1", Peer.appServerPort(uuid))
    }

    private fun downloads(name: String) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)

    @Test
    fun acceptedFilesArriveWholeInDownloads() {
        // big.bin is one CHUNK plus 1000 bytes, so it spans two data frames; note.txt fits in one.
        val files = mapOf("big.bin" to Random.nextBytes(Peer.CHUNK + 1000), "note.txt" to "hello".toByteArray())
        connect().use { peer ->
            peer.getOutputStream().write(Peer.fileRequest("r1", files))
            // latestDialogView throws while no dialog with that view exists, so runCatching turns
            // it into a condition that can be polled.
            TestHost.waitFor("the request dialog") { runCatching { TestHost.latestDialogView(R.id.accept) }.isSuccess }
            assertEquals("Bo wants to send you 2 files", (TestHost.latestDialogView(R.id.title) as TextView).text.toString())
            TestHost.latestDialogView(R.id.accept).performClick()
            val approve = Peer.await(peer)
            assertEquals(101, approve.cmd)
            assertEquals("r1", approve.params.getString("id"))

            files.values.forEach { bytes ->
                bytes.toList().chunked(Peer.CHUNK).forEach {
                    peer.getOutputStream().write(Peer.frame(103, JSONObject().put("id", "r1"), it.toByteArray()))
                }
            }
            assertEquals(104, Peer.await(peer).cmd)
            files.forEach { (name, bytes) -> assertArrayEquals(bytes, downloads(name).readBytes()) }
            assertEquals("2 files saved in Downloads", ShadowToast.getTextOfLatestToast())
            // The main layout returns to Start only after the success animation, hence the wait.
            TestHost.waitFor("the start screen after the confetti") { controller.model.layoutState is MainLayoutState.Start }
        }
    }

    @Test
    fun anEmptyFileIsSavedAndTheNextFileArrivesWhole() {
        val files = mapOf("empty.txt" to ByteArray(0), "after.bin" to Random.nextBytes(300))
        connect().use { peer ->
            peer.getOutputStream().write(Peer.fileRequest("r3", files))
            TestHost.waitFor("the request dialog") { runCatching { TestHost.latestDialogView(R.id.accept) }.isSuccess }
            TestHost.latestDialogView(R.id.accept).performClick()
            assertEquals(101, Peer.await(peer).cmd)
            // No frame is sent for the empty file, only after.bin's 300 bytes, yet the empty file
            // must still be created in Downloads.
            peer.getOutputStream().write(Peer.frame(103, JSONObject().put("id", "r3"), files.getValue("after.bin")))
            assertEquals(104, Peer.await(peer).cmd)
            files.forEach { (name, bytes) -> assertArrayEquals(bytes, downloads(name).readBytes()) }
        }
    }

    @Test
    fun clipboardTextFromThePeerLandsOnTheClipboard() {
        connect().use { peer ->
            peer.getOutputStream().write(Peer.frame(105, JSONObject().put("id", "c1").put("senderName", "Bo"), "pasted".toByteArray()))
            val ack = Peer.await(peer)
            assertEquals(104, ack.cmd)
            assertEquals("c1", ack.params.getString("id"))
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            assertEquals("pasted", clipboard.primaryClip!!.getItemAt(0).text.toString())
        }
    }

    @Test
    fun deniedRequestWritesNothing() {
        connect().use { peer ->
            peer.getOutputStream().write(Peer.fileRequest("r2", mapOf("no.txt" to ByteArray(10))))
            TestHost.waitFor("the request dialog") { runCatching { TestHost.latestDialogView(R.id.deny) }.isSuccess }
            TestHost.latestDialogView(R.id.deny).performClick()
            assertEquals(102, Peer.await(peer).cmd)
            // After a deny the file is never created in Downloads.
            assertFalse(downloads("no.txt").exists())
        }
    }
}
