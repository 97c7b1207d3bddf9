package com.dalvebex.share

import android.app.Activity
import android.os.Build
import android.os.Environment
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import com.dalvebex.share.bgworker.ProgressReporter
import com.dalvebex.share.db.FileTypes
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.scenes.main.MainSceneModel
import com.dalvebex.share.scenes.main.data.DeviceHolder
import com.dalvebex.share.scenes.main.data.DeviceItem
import com.dalvebex.share.scenes.main.data.DeviceWrapperListController
import com.dalvebex.share.scenes.main.data.NSFile
import com.dalvebex.share.scenes.main.data.SharingState
import com.dalvebex.share.scenes.setup.holders.SetupLayoutState
import com.dalvebex.share.services.data.CMDList
import com.dalvebex.share.utils.DeviceUtils
import com.dalvebex.share.utils.ShareEventParser
import com.dalvebex.share.utils.findFromPosition
import com.dalvebex.share.utils.file.ChunkFileReader
import com.dalvebex.share.utils.file.FileUtils
import com.dalvebex.share.utils.generaldatasource.data.GeneralResult
import com.dalvebex.share.utils.generaldatasource.workers.ReconstructFileWorker
import com.dalvebex.share.utils.ui.ProfileAvatar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import java.io.ByteArrayInputStream
import java.io.EOFException
import java.io.File

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun framesParseIntoCommandsWithTheirData() {
        fun parse(bytes: ByteArray) = ShareEventParser.parseShareEvent(ByteArrayInputStream(bytes))
        val chunk = parse(Peer.frame(103, JSONObject().put("id", "a"), byteArrayOf(1, 2, 3))) as CMDList.NewData
        assertArrayEquals(byteArrayOf(1, 2, 3), chunk.data)
        val clip = parse(Peer.frame(105, JSONObject().put("id", "c").put("senderName", "Bo"), "hi".toByteArray())) as CMDList.ClipBoardData
        assertEquals("hi", String(clip.data!!))
        val files = JSONArray().put(JSONObject().put("name", "a.txt").put("size", 4).put("mimeType", "text/plain"))
        val request = parse(Peer.frame(100, JSONObject().put("id", "r").put("files", files).put("senderName", "Bo")
            .put("avatarCode", 1))) as CMDList.FileRequest
        assertEquals(-1, request.chunkSize)
        assertEquals(listOf("a.txt" to 4L), request.files.map { it.filepath to it.size })
        assertNull(parse(ByteArray(0)))
        assertNull(parse(byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0)))
        assertNull(parse(byteArrayOf(8, 0, 0, 0, 9, 0, 0, 0)))
        val cut = Peer.frame(103, JSONObject().put("id", "a"), byteArrayOf(1, 2, 3))
        assertThrows(EOFException::class.java) { parse(cut.copyOf(cut.size - 1)) }
    }

    @Test
    fun filesAreReadInWholeChunksButTheLast() {
        fun sizes(length: Int) = mutableListOf<Int>().also { list ->
            ChunkFileReader.read(TestHost.file("c.bin", ByteArray(length)), 4) { chunk, index ->
                assertEquals(list.size, index)
                list.add(chunk.size)
            }
        }
        assertEquals(listOf(4, 4), sizes(8))
        assertEquals(listOf(4, 4, 1), sizes(9))
        assertEquals(emptyList<Int>(), sizes(0))
    }

    @Test
    fun chunksRebuildTheFileInDownloadsUnderItsBaseName() {
        TestHost.storeAccount()
        val part = File(TestHost.app.cacheDir, "part").apply { writeBytes(byteArrayOf(9, 9, 9, 9)) }
        fun write(data: ByteArray?, first: Boolean, last: Boolean) =
            ReconstructFileWorker(data, "id", part.path, "..\\dir/evil.txt", first, last, 50, "peer") {}
                .work(object : ProgressReporter<GeneralResult.ReconstructFile> {
                    override fun report(progressPercentage: GeneralResult.ReconstructFile) {}
                })
        assertTrue(write(byteArrayOf(1), true, false) is GeneralResult.ReconstructFile.Progress)
        val done = write(byteArrayOf(2, 3), false, true) as GeneralResult.ReconstructFile.Success
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "evil.txt")
        assertEquals(saved.absolutePath, done.filePath)
        assertArrayEquals(byteArrayOf(1, 2, 3), saved.readBytes())
        assertTrue(write(null, true, true) is GeneralResult.ReconstructFile.Failure)
    }

    @Test
    fun deviceListKeepsTheSelectionLocalDevicesAndDropsSilentOnes() {
        val model = MainSceneModel()
        val list = DeviceWrapperListController(model, null)
        list.addOrUpdate(DeviceItem("a", "A", ProfileAvatar.CAT, 1, "h"))
        model.devices[0].state = DeviceItem.State.Selected(true)
        list.addOrUpdate(DeviceItem("b", "B", ProfileAvatar.DOG, 2, "h"))
        list.addOrUpdate(DeviceItem("a", "A2", ProfileAvatar.CAT, 1, "h"))
        assertEquals("A", model.devices[0].name)
        assertTrue(model.devices[1].state is DeviceItem.State.NotSelected)

        list.updateRemoteDevices(listOf(DeviceItem("r", "R", ProfileAvatar.EVIL, 0, "sock", isRemote = true)))
        list.updateRemoteDevices(emptyList())
        assertEquals(listOf("a", "b"), model.devices.map { it.id })
    }

    @Test
    fun savedStatesReadBackAsWritten() {
        listOf(SharingState.Idle(), SharingState.PickingFile(), SharingState.FilePicked(FileTypes.PDF, listOf("a.pdf", "b.pdf")),
            SharingState.Sharing(), SharingState.Receiving(), SharingState.FileOpened()).forEach {
            val back = SharingState.fromJSON(SharingState.toJSON(it).toString())!!
            assertEquals(it::class, back::class)
            if (it is SharingState.FilePicked) assertEquals(it, back)
        }
        assertTrue(SetupLayoutState.fromJSON(SetupLayoutState.toJSON(SetupLayoutState.GrantAccess())) is SetupLayoutState.GrantAccess)
        val device = DeviceItem("u", "Bo", ProfileAvatar.ROBOT, 4000, "127.0.0.1")
        assertEquals(device.copy(lastSeen = 0), DeviceItem.fromJSONArray(DeviceItem.toJSONArray(arrayListOf(device)).toString()).single().copy(lastSeen = 0))
        val file = NSFile("/sdcard/a/b.txt", 3)
        assertEquals(listOf(file), NSFile.fromJSONArray(NSFile.toJSON(listOf(file)).toString()))
        assertEquals("b.txt", NSFile.fromJSONArray(NSFile.toJSON(listOf(file), true).toString()).single().filepath)
    }

    @Test
    fun aDeviceWithoutBluetoothIsNamedByItsMakerAndModel() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", DeviceUtils.deviceName)
    }

    @Test
    fun anEmptyListFindsNothing() {
        assertEquals(-1, emptyList<Int>().findFromPosition(0) { true })
    }

    @Test
    fun aReusedDeviceRowCallsOnlyTheFinishOfItsLastAnimation() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val row = LayoutInflater.from(ContextThemeWrapper(screen, R.style.AppTheme)).inflate(R.layout.devices_item, null)
        screen.setContentView(row)
        val holder = DeviceHolder(row)
        val finished = mutableListOf<String>()
        listOf("anim_purpletick.json", "anim_greentick.json").forEach { animation ->
            holder.playTransferCompleteAnimation(animation) { finished.add(animation) }
            TestHost.waitFor("the end of $animation") {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
                animation in finished
            }
        }
        assertEquals(listOf("anim_purpletick.json", "anim_greentick.json"), finished)
    }

    @Test
    fun randomAvatarsAreNeverLockedOrNone() {
        val storage = KeyValueStorage.SharedPrefs(TestHost.app)
        val locked = setOf(ProfileAvatar.NONE, ProfileAvatar.TINA_1, ProfileAvatar.TINA_2, ProfileAvatar.TINA_3,
            ProfileAvatar.TINA_4, ProfileAvatar.BB_YODA, ProfileAvatar.CEREAL)
        repeat(500) { assertTrue(ProfileAvatar.getRandomAvatar(storage) !in locked) }
        storage.putBool(KeyValueStorage.StringKey.HasUnlockedBBYoda, true)
        assertTrue((1..2000).any { ProfileAvatar.getRandomAvatar(storage) == ProfileAvatar.BB_YODA })
        assertEquals(ProfileAvatar.NONE, ProfileAvatar.fromInt(ProfileAvatar.values().size))
        assertEquals(ProfileAvatar.NONE, ProfileAvatar.fromInt(-1))
    }

    @Test
    fun fileTypesFollowThePath() {
        mapOf("a.pdf" to FileTypes.PDF, "a.XLSX" to FileTypes.EXCEL, "a.docx" to FileTypes.WORD, "a.pptx" to FileTypes.PPT,
            "a.jpg" to FileTypes.IMAGE, "a.mp3" to FileTypes.AUDIO, "a.mp4" to FileTypes.VIDEO, "a" to FileTypes.DEFAULT
        ).forEach { (path, type) -> assertEquals(path, type, FileUtils.getAttachmentTypeFromPath("/x/$path")) }
    }
}
