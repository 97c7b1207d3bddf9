package com.dalvebex.share.scenes.webview

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import com.dalvebex.share.BaseActivity
import com.dalvebex.share.R
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.scenes.ActivityMessage
import com.dalvebex.share.scenes.SceneController
import com.dalvebex.share.services.ShareService
import com.dalvebex.share.utils.Constants

class WebViewActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_webview

    override val toolbarId: Int? = null

    override fun initController(
        receivedModel: Any,
        shareService: ShareService,
        savedInstanceState: Bundle?
    ): SceneController {
        val model = receivedModel as WebViewSceneModel
        val scene = WebViewScene.Default(findViewById<ViewGroup>(R.id.main_content))
        return WebViewController(model, scene, this, KeyValueStorage.SharedPrefs(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The page's file chooser. A cancelled pick hands the page no files.
        if (requestCode == Constants.FilePicker.REQUEST_CODE_PHOTO) {
            val clipData = data?.clipData
            val uris: Array<Uri>? = when {
                clipData != null -> Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                data?.data != null -> arrayOf(data.data!!)
                else -> null
            }
            setActivityMessage(ActivityMessage.BrowserAddAttachment(uris))
        }
    }
}
