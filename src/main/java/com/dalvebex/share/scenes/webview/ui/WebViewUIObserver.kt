/*
 * Abstract callback set with no default behavior, so a subclass must implement every method to
 * receive page, download, navigation, copy and survey events.
 */
package com.dalvebex.share.scenes.webview.ui

abstract class WebViewUIObserver {
    abstract fun onPageStartedLoading(url: String)
    abstract fun onPageFinishedLoading(url: String)
    abstract fun onBrowserDownload(url: String, contentDisposition: String)
    abstract fun onUrlChanged(newUrl: String)
    abstract fun onBackButtonPressed()
    abstract fun onCopyText(text: String)
    abstract fun onSurveyDone()
}
