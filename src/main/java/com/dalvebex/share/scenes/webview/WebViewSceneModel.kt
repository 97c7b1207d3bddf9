/*
 * Holds one web view scene's state: a mutable URL, optional title and browser name, a flag, a
 * pending Uri-array callback, and a file name that defaults to "noname".
 */
package com.dalvebex.share.scenes.webview

import android.net.Uri
import android.webkit.ValueCallback

import com.dalvebex.share.scenes.SceneModel
import com.dalvebex.share.utils.UIMessage

class WebViewSceneModel(val title: UIMessage?,
                        var mUrl: String? = null,
                        val browserName: String? = null,
                        val showMoreOption: Boolean = false) : SceneModel {
    var mUploadMessage: ValueCallback<Array<Uri>>? = null

    var fileName: String = "noname"
}
