package com.dalvebex.share.scenes.webview

import android.annotation.SuppressLint
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.dalvebex.share.R
import com.dalvebex.share.scenes.webview.jsinterface.ElappJavaScriptInterface
import com.dalvebex.share.scenes.webview.ui.WebViewUIObserver
import com.dalvebex.share.utils.getLocalizedUIMessage

/**
 * The web page of the web-view scene, with its title above it.
 */
interface WebViewScene {
    fun attachView(
        model: WebViewSceneModel,
        observer: WebViewUIObserver,
        onShowFileChooser: (ValueCallback<Array<Uri>>) -> Unit
    )

    class Default(private val view: View) : WebViewScene {

        @SuppressLint("SetJavaScriptEnabled")
        override fun attachView(
            model: WebViewSceneModel,
            observer: WebViewUIObserver,
            onShowFileChooser: (ValueCallback<Array<Uri>>) -> Unit
        ) {
            view.findViewById<TextView>(R.id.title).text =
                model.title?.let { view.context.getLocalizedUIMessage(it) } ?: model.mUrl?.let { Uri.parse(it).host }

            view.findViewById<WebView>(R.id.web_view).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                addJavascriptInterface(ElappJavaScriptInterface(observer), "Android")
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
                        observer.onPageStartedLoading(url)
                    }

                    override fun onPageFinished(view: WebView, url: String) {
                        observer.onPageFinishedLoading(url)
                    }

                    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                        observer.onUrlChanged(url)
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onShowFileChooser(
                        webView: WebView,
                        filePathCallback: ValueCallback<Array<Uri>>,
                        fileChooserParams: FileChooserParams?
                    ): Boolean {
                        onShowFileChooser(filePathCallback)
                        return true
                    }
                }
                setDownloadListener { url, _, contentDisposition, _, _ ->
                    observer.onBrowserDownload(url, contentDisposition)
                }
                model.mUrl?.let { loadUrl(it) }
            }
        }
    }
}
