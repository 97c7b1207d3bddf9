/*
 * Shows a bottom sheet that stays fully expanded and loads a web page listing app changes for the
 * device language. The caller must use show, which creates the dialog, keeps the context as an
 * activity and inflates the layout before createDialog runs. createDialog then sets the sheet to
 * the full screen height, blocks hiding and cancelling, wires the two buttons and starts the page
 * load.
 */
package com.dalvebex.share.scenes.main.ui

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dalvebex.share.R
import com.dalvebex.share.scenes.main.MainUIObserver

import java.util.Locale

/**
 * Bottom sheet dialog that shows what's new in the app
 *
 * @param context Activity where this dialog will be invoked
 */
class WhatsNewDialog(val context: Context) {
    private var dialog: BottomSheetDialog? = null
    private var activity: AppCompatActivity? = null
    private val res: Resources = context.resources

    fun show(uiObserver: MainUIObserver?) {
        dialog = BottomSheetDialog(context)
        // The context must be an AppCompatActivity, or this cast throws ClassCastException.
        activity = context as AppCompatActivity
        val inflater = activity!!.layoutInflater
        val dialogView = inflater.inflate(R.layout.whats_new_dialog, null)
        dialog?.setContentView(dialogView)
        createDialog(uiObserver, dialogView)
    }

    private fun createDialog(uiObserver: MainUIObserver?, dialogView: View) {
        // dialog is only assigned in show, so this returns early if createDialog runs before show.
        if (dialog == null) {
            return
        }
        val displayMetrics = DisplayMetrics()
        val windowManager = activity?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        dialog?.show()
        val bottomSheet = dialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        val behavior = BottomSheetBehavior.from(bottomSheet!!)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // The peek height is the full screen height in pixels, so even a collapsed sheet covers
        // the display. For example, on a 1920 px tall screen peekHeight is 1920.
        behavior.peekHeight = height
        behavior.isHideable = false
        // With hiding, back and outside taps disabled, the listeners in assignButtonEvents are the
        // only code here that dismisses the dialog.
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)

        assignButtonEvents(uiObserver, dialogView)
        setupData(dialogView)
    }

    private fun assignButtonEvents(uiObserver: MainUIObserver?, view: View) {
        val reviewBtn = view.findViewById<Button>(R.id.review_btn)
        reviewBtn.setOnClickListener {
            // The observer may be null; the dialog is dismissed either way.
            uiObserver?.onReviewPressed()
            dialog?.dismiss()
        }
        val cancelBtn = view.findViewById<ImageView>(R.id.close_btn)
        cancelBtn.setOnClickListener {
            dialog?.dismiss()
        }
    }

    private fun setupData(dialogView: View) {
        val webView = dialogView.findViewById<WebView>(R.id.web_view)
        setupWebView(webView)
        val locale = Locale.getDefault()
        // Only the language code is sent, so "en-US" becomes lang=en.
        val url = "https://app.example/whatsnew/android?lang=${locale.language}"
        webView.loadUrl(url)
    }

    private fun setupWebView(webView: WebView) {
        // This fixed user agent replaces the WebView default for every request it makes.
        webView.settings.userAgentString = "Mozilla/5.0 (Linux; Android 4.4.4; Nexus 5 Build/LMY48B) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36"
        webView.settings.domStorageEnabled = true
        webView.webChromeClient = WebChromeClient()
        // The default WebViewClient keeps link navigation inside this WebView instead of handing
        // it to another app.
        webView.webViewClient = WebViewClient()
    }
}
