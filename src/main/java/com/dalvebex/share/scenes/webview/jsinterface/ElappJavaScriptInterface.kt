/*
 * Page JavaScript calls postMessage with JSON, and a "success" type tells the observer the survey
 * is done.
 */
package com.dalvebex.share.scenes.webview.jsinterface

import android.webkit.JavascriptInterface

import com.dalvebex.share.scenes.webview.ui.WebViewUIObserver

import org.json.JSONException
import org.json.JSONObject

class ElappJavaScriptInterface(private val observer: WebViewUIObserver?) {

    @JavascriptInterface
    @Throws(JSONException::class)
    fun postMessage(jsonString: String) {
        // Bad JSON or a missing type throws JSONException, and other types do nothing.
        val jsonObject = JSONObject(jsonString)
        when (jsonObject.getString("type")) {
            "success" -> observer?.onSurveyDone()
        }
    }

}
