/*
 * Exercises sending from MainActivity to a fake peer on the loopback address. The test opens its
 * own ServerSocket, beacons that peer into the device list, and plays the receiving side with
 * Peer's frame helpers. Each test taps the device row, accepts the app's connection and reads the
 * request frame. It then answers with accept, deny or done, or drops the connection, and checks
 * the model state, the device states, dialogs and toasts.
 */
package com.dalvebex.share.scenes.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.dalvebex.share.Peer
import com.dalvebex.share.R
import com.dalvebex.share.TestHost
import com.dalvebex.share.scenes.main.data.DeviceItem
import com.dalvebex.share.scenes.main.data.SharingState
import com.dalvebex.share.services.data.CMDList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class SendTest {
    /**
     * Two whole chunks plus 300 bytes, so the big file takes three chunks and the last of them is
     * partial.
     */
    private val big = Random.nextBytes(2 * Peer.CHUNK + 300)
    private val small = "hi there".toByteArray()
    private lateinit var activity: MainActivity
    private val controller get() = activity.controller as MainController
    private val peerServer = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))

    @Before
    fun openWithSharedFiles() {
        activity = TestHost.startMainOnline(TestHost.shareIntent(TestHost.file("big.bin", big), TestHost.file("small.txt", small)))
        TestHost.waitFor("the peer in the list") {
            // The beacon is sent again on every poll until the device shows up in the model.
            Peer.beacon(200, Peer.deviceParams("peer", peerServer.localPort))
            controller.model.devices.isNotEmpty()
        }
    }

    @After
    fun stop() {
        controller.stopService()
        peerServer.close()
    }

    private fun tapPeer(): Socket {
        TestHost.deviceRow(activity).performClick()
        return appConnection()
    }

    private fun appConnection(): Socket {
        var socket: Socket? = null
        // accept blocks, so it runs on its own thread while waitFor polls until that thread has
        // ended.
        val acceptor = Thread { socket = peerServer.accept() }.apply { start() }
        TestHost.waitFor("the app to connect") { !acceptor.isAlive }
        return socket!!
    }

    @Test
    fun acceptedRequestStreamsTheFilesInChunks() {
        tapPeer().use { peer ->
            val request = Peer.await(peer)
            // The app's first frame has cmd 100 and lists every shared file by name and byte size,
            // in the order they were shared.
            assertEquals(100, request.cmd)
            val files = request.params.getJSONArray("files")
            assertEquals(listOf("big.bin" to big.size, "small.txt" to small.size),
                (0 until files.length()).map { files.getJSONObject(it).let { f -> f.getString("name") to f.getInt("size") } })
            val id = request.params.getString("id")
            // Answering 101 with the request's id lets the app start streaming.
            peer.getOutputStream().write(Peer.frame(101, JSONObject().put("id", id)))

            val received = ByteArrayOutputStream()
            var chunks = 0
            // Frames are read until both files' bytes have all arrived, and every frame must carry
            // cmd 103.
            while (received.size() < big.size + small.size) {
                val chunk = Peer.await(peer)
                assertEquals(103, chunk.cmd)
                received.write(chunk.data)
                chunks++
            }
            // Chunks never span two files: big gives CHUNK, CHUNK and 300 bytes, and small gives
            // its 8 bytes, so there are four frames. Their concatenation must equal big followed
            // by small.
            assertEquals(4, chunks)
            assertArrayEquals(big + small, received.toByteArray())
            TestHost.waitFor("the sender's progress") { controller.model.devices[0].progress > 0 }

            // A 104 with the same id finishes the transfer, and the model returns to Idle.
            peer.getOutputStream().write(Peer.frame(104, JSONObject().put("id", id)))
            TestHost.waitFor("the done state") { controller.model.state is SharingState.Idle }
            TestHost.waitFor("the devices back to normal") {
                // Each poll moves the looper on by 100 ms, so device state changes posted with a
                // delay can run.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                controller.model.devices.all { it.state is DeviceItem.State.Normal }
            }
        }
    }

    @Test
    fun tappingTheSelectedDeviceDeselectsItAndItCanBeTappedAgain() {
        tapPeer().use { assertEquals(100, Peer.await(it).cmd) }
        // Tapping the device that the first tap selected deselects it and leaves every device
        // Normal, after which a new tap sends a fresh request.
        TestHost.deviceRow(activity).performClick()
        assertTrue(controller.model.devices.all { it.state is DeviceItem.State.Normal })
        tapPeer().use { assertEquals(100, Peer.await(it).cmd) }
    }

    @Test
    fun aChunkIsFramedByTheBytesSentNotByItsBuffer() {
        tapPeer().use { peer ->
            Peer.await(peer)
            val chunk = CMDList.NewData(103, "c")
            // The third argument is the byte count. Only the first 2 of the 6 bytes go out, and
            // the frame's data must hold exactly those.
            controller.shareService.sendRequest(chunk, byteArrayOf(1, 2, 3, 4, 5, 6), 2)
            controller.shareService.sendRequest(chunk, byteArrayOf(7, 8), 2)
            assertArrayEquals(byteArrayOf(1, 2), Peer.await(peer).data)
            assertArrayEquals(byteArrayOf(7, 8), Peer.await(peer).data)
        }
    }

    @Test
    fun deniedRequestShowsRequestDenied() {
        tapPeer().use { peer ->
            val id = Peer.await(peer).params.getString("id")
            // A 102 with the request id makes the app show "Request denied" and keep the picked
            // files.
            peer.getOutputStream().write(Peer.frame(102, JSONObject().put("id", id)))
            TestHost.waitFor("the denial") { ShadowToast.getTextOfLatestToast() == "Request denied" }
            assertTrue(controller.model.state is SharingState.FilePicked)
            assertTrue(controller.model.devices.all { it.state is DeviceItem.State.Normal })
        }
    }

    @Test
    fun failedSendOffersRetryAndCancelKeepsTheFiles() {
        tapPeer().use { peer ->
            val id = Peer.await(peer).params.getString("id")
            peer.getOutputStream().write(Peer.frame(101, JSONObject().put("id", id)))
            // Closing the socket right after the accept leaves the app unable to stream, which
            // brings up the retry dialog.
            peer.close()
            TestHost.waitFor("the retry dialog") { runCatching { TestHost.latestDialogView(R.id.accept) }.isSuccess }
            val firstDialog = ShadowDialog.getLatestDialog()
            TestHost.latestDialogView(R.id.accept).performClick()
            // Retrying against the closed peer fails again, and the failure shows up as a new
            // dialog instance.
            TestHost.waitFor("the retry to fail again") { ShadowDialog.getLatestDialog() !== firstDialog }
            // Denying on that dialog cancels the send and leaves FilePicked with both shared
            // files.
            TestHost.latestDialogView(R.id.deny).performClick()
            assertTrue(controller.model.state is SharingState.FilePicked)
            assertEquals(2, controller.model.filesData.size)
        }
    }

    @Test
    fun pastedClipboardTextGoesToThePeer() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("", "copied text"))
        // A long click opens the device's popup menu, whose paste item is clicked through the
        // shadow's listener.
        TestHost.deviceRow(activity).performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.paste))
        appConnection().use { peer ->
            val clip = Peer.await(peer)
            // Clipboard text arrives as cmd 105, with the text in the frame's data.
            assertEquals(105, clip.cmd)
            assertEquals("copied text", String(clip.data))
            peer.getOutputStream().write(Peer.frame(104, JSONObject().put("id", clip.params.getString("id"))))
            // The acknowledgement carries the clip's id, and the app then removes that id from
            // clipboardIdMap.
            TestHost.waitFor("the acknowledgement") { controller.model.clipboardIdMap.isEmpty() }
        }
    }
}
