/*
 * Hosts the setup screen, using the activity_setup layout without a toolbar. initController builds
 * a SetupController from the received SetupSceneModel. It also creates a default SetupScene over
 * main_content, shared-preferences storage and a keyboard manager, and keeps the screen on.
 * Permission results from the system are passed on to the controller.
 */
package com.dalvebex.share.scenes.setup

import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager

import com.dalvebex.share.BaseActivity
import com.dalvebex.share.R
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.scenes.SceneController
import com.dalvebex.share.services.ShareService
import com.dalvebex.share.utils.KeyboardManager

class SetupActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_setup

    override val toolbarId: Int? = null

    override fun initController(receivedModel: Any, shareService: ShareService, savedInstanceState: Bundle?): SceneController {
        // The received model must be a SetupSceneModel, or this cast throws ClassCastException.
        val model = receivedModel as SetupSceneModel
        val scene = findViewById<ViewGroup>(R.id.main_content).let(SetupScene::Default)
        // The screen stays awake while this activity's window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        return SetupController(
                model = model,
                scene = scene,
                storage = KeyValueStorage.SharedPrefs(this),
                host = this,
                keyboardManager = KeyboardManager(this)
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The controller gets the same request code, permissions and results after the base class
        // has handled them.
        controller.requestPermissionResult(requestCode, permissions, grantResults)
    }
}
