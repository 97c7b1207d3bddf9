/*
 * Builds the main screen's controller and turns camera and file-picker results into activity
 * messages. initController casts the received model to MainSceneModel and keeps the screen on. It
 * then loads the active account from shared preferences and passes a GeneralDataSource, run on an
 * AsyncTaskWorkRunner, into a new MainController. onActivityResult routes each known request code
 * to setNewFilesAsActivityMessage. That method sets a Files message for a non-empty camera photo,
 * or a message built from the picker Intent. Permission results go to the controller after the
 * base class has handled them.
 */
package com.dalvebex.share.scenes.main

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.dalvebex.share.BaseActivity
import com.dalvebex.share.R
import com.dalvebex.share.bgworker.AsyncTaskWorkRunner
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.db.models.ActiveAccount
import com.dalvebex.share.scenes.ActivityMessage
import com.dalvebex.share.scenes.SceneController
import com.dalvebex.share.services.ShareService
import com.dalvebex.share.utils.Constants
import com.dalvebex.share.utils.MetricsLogger
import com.dalvebex.share.utils.file.ActivityMessageUtils
import com.dalvebex.share.utils.generaldatasource.data.GeneralDataSource

class MainActivity : BaseActivity() {

    override val toolbarId: Int? = null

    override val layoutId = R.layout.activity_main

    override fun initController(
        receivedModel: Any,
        shareService: ShareService,
        savedInstanceState: Bundle?
    ): SceneController {
        // The cast throws ClassCastException if any other model type is received.
        val sceneModel = receivedModel as MainSceneModel
        val activityContainer = findViewById<ViewGroup>(R.id.main_content)
        val scene = MainScene.Default(activityContainer)

        // Android honours this flag only while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val storage = KeyValueStorage.SharedPrefs(this)
        // The !! throws NullPointerException when loadFromStorage returns null, so this screen can
        // start only with a stored account.
        val activeAccount = ActiveAccount.loadFromStorage(storage)!!
        val workRunner = AsyncTaskWorkRunner()
        val generalDataSource =
            GeneralDataSource(workRunner, shareService, filesDir, cacheDir, storage)

        return MainController(
            sceneModel,
            scene,
            this@MainActivity,
            KeyValueStorage.SharedPrefs(this@MainActivity),
            activeAccount,
            shareService,
            MetricsLogger(FirebaseAnalytics.getInstance(this@MainActivity)),
            generalDataSource,
            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        )
    }

    private fun setNewFilesAsActivityMessage(data: Intent?, filePickerRequest: String?) {
        when (filePickerRequest) {
            Constants.Photo.KEY_PHOTO_TAKEN -> {
                photoUtil.getPhotoFileFromIntent()?.also {
                    // A zero-length file only leaves the also block, so no message is set and the
                    // method simply ends.
                    if (it.length() == 0L) return@also

                    val selectedFiles = mutableListOf<Pair<String, Long>>()
                    selectedFiles.add(Pair(it.absolutePath, it.length()))
                    // Sent as Files, the message that this screen attaches for picked files.
                    setActivityMessage(ActivityMessage.Files(selectedFiles, false))
                }
            }
            Constants.FilePicker.KEY_SELECTED_DOCS, Constants.FilePicker.KEY_SELECTED_MEDIA -> {
                // Picker results are read from the Intent, so a null one ends the method without
                // setting a message.
                data ?: return
                setActivityMessage(ActivityMessageUtils.getAddFilesActivityMessage(
                    data = data,
                    contentResolver = contentResolver,
                    context = this,
                    areForManualAttachments = false
                ))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With no Intent, the camera request is still handled, because the photo is read through
        // photoUtil rather than from data. A null result for any other request code is dropped.
        data ?: run {
            if (requestCode == Constants.Photo.REQUEST_CODE_CAMERA)
                setNewFilesAsActivityMessage(null, Constants.Photo.KEY_PHOTO_TAKEN)
            return
        }

        // Request codes not listed here fall through and set no message.
        when (requestCode) {
            Constants.Photo.REQUEST_CODE_CAMERA -> {
                setNewFilesAsActivityMessage(data, Constants.Photo.KEY_PHOTO_TAKEN)
            }
            Constants.FilePicker.REQUEST_CODE_DOC -> {
                setNewFilesAsActivityMessage(data, Constants.FilePicker.KEY_SELECTED_DOCS)
            }
            Constants.FilePicker.REQUEST_CODE_PHOTO -> {
                setNewFilesAsActivityMessage(data, Constants.FilePicker.KEY_SELECTED_MEDIA)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code and the grant arrays are forwarded unchanged, so the controller decides
        // what each result means.
        controller.requestPermissionResult(requestCode, permissions, grantResults)
    }

}
