package com.dalvebex.share.scenes.webview

import com.dalvebex.share.ExternalActivityParams
import com.dalvebex.share.IHostActivity
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.scenes.ActivityMessage
import com.dalvebex.share.scenes.SceneController
import com.dalvebex.share.scenes.webview.ui.WebViewUIObserver

class WebViewController(
    private val model: WebViewSceneModel,
    private val scene: WebViewScene,
    private val host: IHostActivity,
    private val storage: KeyValueStorage
) : SceneController(host) {

    override val menuResourceId: Int? = null

    internal val uiObserver = object : WebViewUIObserver() {
        override fun onPageStartedLoading(url: String) {}

        override fun onPageFinishedLoading(url: String) {}

        override fun onBrowserDownload(url: String, contentDisposition: String) {
            host.launchExternalActivityForResult(
                ExternalActivityParams.BrowserHandleDownload(url, contentDisposition)
            )
        }

        // The page shown again when the scene is rebuilt.
        override fun onUrlChanged(newUrl: String) {
            model.mUrl = newUrl
        }

        override fun onBackButtonPressed() {
            host.finishScene()
        }

        // Nothing on this scene offers copying.
        override fun onCopyText(text: String) {}

        // Called by the survey page's script, off the UI thread; the loot-box icon then stays hidden.
        override fun onSurveyDone() {
            storage.putBool(KeyValueStorage.StringKey.HasShownSurvey, true)
        }
    }

    private var isAttached = false

    override fun onStart(activityMessage: ActivityMessage?): Boolean {
        // The page is loaded once; coming back from the file picker keeps it as it was.
        if (isAttached) return false
        isAttached = true
        scene.attachView(model, uiObserver) { callback ->
            // A chooser still open gets no files before the new one takes its place.
            model.mUploadMessage?.onReceiveValue(null)
            model.mUploadMessage = callback
            host.launchExternalActivityForResult(ExternalActivityParams.OpenBrowserFilePicker())
        }
        return false
    }

    /**
     * The files picked for the page's chooser, or none on cancel, go back to the page.
     */
    override fun onResume(activityMessage: ActivityMessage?): Boolean {
        if (activityMessage is ActivityMessage.BrowserAddAttachment) {
            model.mUploadMessage?.onReceiveValue(activityMessage.uris)
            model.mUploadMessage = null
            return true
        }
        return false
    }

    override fun onPause() {}

    override fun onStop() {}

    override fun onBackPressed(): Boolean {
        uiObserver.onBackButtonPressed()
        return false
    }

    override fun requestPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}

    override fun onMenuChanged(menu: IHostActivity.IActivityMenu) {}

    override fun onOptionsItemSelected(itemId: Int) {}
}
