/*
 * Checks that MainActivity, destroyed and rebuilt from its saved Bundle, comes back with the
 * device list, the picked file and the file card as they were. The test fills the MainController's
 * model through the controller itself, saves the instance state in the same order as the platform
 * would, and then builds a second activity from that Bundle to read its model and views.
 */
package com.dalvebex.share.scenes.main

import android.os.Bundle
import android.view.View
import com.dalvebex.share.db.FileTypes
import android.widget.TextView
import com.dalvebex.share.R
import com.dalvebex.share.TestHost
import com.dalvebex.share.scenes.main.data.DeviceItem
import com.dalvebex.share.scenes.main.data.NSFile
import com.dalvebex.share.scenes.main.data.SharingState
import com.dalvebex.share.utils.ui.ProfileAvatar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecreateTest {

    @Test
    fun recreatedMainKeepsStateDevicesAndPickedFiles() {
        TestHost.storeAccount()
        TestHost.freshModels()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get().controller as MainController
        main.deviceWrapperListController!!.addOrUpdate(DeviceItem("bo", "Bo", ProfileAvatar.DOG, 4000, "127.0.0.1"))
        main.model.filesData.add(NSFile(TestHost.file("a.txt", ByteArray(3)).path, 3))
        // Passing the model's own list marks a.txt as picked, which puts the state in FilePicked
        // before anything is saved.
        main.setFilesPicked(main.model.filesData, true)

        // Android below P (the app targets 27) saves the state before onStop.
        val state = Bundle()
        controller.pause().saveInstanceState(state).stop().destroy()
        // setup(state) gives the Bundle to the new activity as its saved instance state, so the
        // new activity is restored from it.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        val model = (again.controller as MainController).model
        assertEquals(listOf("Bo"), model.devices.map { it.name })
        // A .txt file is expected to be typed as FileTypes.WORD in the restored state.
        assertEquals(SharingState.FilePicked(FileTypes.WORD, listOf("a.txt")), model.state)
        assertEquals("a.txt", again.findViewById<TextView>(R.id.file_name).text.toString())
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.file).visibility)
    }
}
