/*
 * Parameters for WebViewActivity that carry a URL and an optional title.
 */
package com.dalvebex.share.scenes.params

import com.dalvebex.share.scenes.webview.WebViewActivity
import com.dalvebex.share.utils.UIMessage

data class WebViewParams(
        val url: String,
        val title: UIMessage?
) : SceneParams() {
    override val activityClass: Class<WebViewActivity> = WebViewActivity::class.java
}
