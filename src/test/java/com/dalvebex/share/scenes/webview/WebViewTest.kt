/*
 * Covers WebViewActivity as opened from the help buttons and from the loot box on MainActivity.
 * Robolectric's WebView shadow records the loaded URL, the JavaScript interfaces, the download
 * listener and the chrome client. That lets the tests call those pieces directly instead of
 * rendering a page. Each test follows the activity started by a click with TestHost.follow and
 * then inspects that page.
 */
package com.dalvebex.share.scenes.webview

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import com.dalvebex.share.R
import com.dalvebex.share.TestHost
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.scenes.main.MainActivity
import com.dalvebex.share.scenes.setup.SetupActivity
import com.dalvebex.share.scenes.webview.jsinterface.ElappJavaScriptInterface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class WebViewTest {

    private fun webView(page: ActivityController<WebViewActivity>) = page.get().findViewById<WebView>(R.id.web_view)

    /**
     * Starts main with a stored account, clicks loot and returns the controller of the web page
     * that the click opened.
     */
    private fun openLootBox(): ActivityController<WebViewActivity> {
        TestHost.storeAccount()
        TestHost.start(MainActivity::class.java).findViewById<View>(R.id.loot).performClick()
        return TestHost.follow(WebViewActivity::class.java)
    }

    @Test
    fun helpOnMainOpensTheHelpPageAndBackClosesIt() {
        TestHost.storeAccount()
        TestHost.start(MainActivity::class.java).findViewById<View>(R.id.help).performClick()
        val page = TestHost.follow(WebViewActivity::class.java)
        val url = shadowOf(webView(page)).lastLoadedUrl
        assertEquals("https://support.example/servicedesk/customer/portal/5", url)
        // The title shows the host of the loaded address.
        assertEquals("support.example", page.get().findViewById<TextView>(R.id.title).text.toString())
        page.get().onBackPressed()
        // Back here finishes the activity rather than staying on the page.
        assertTrue(page.get().isFinishing)
    }

    @Test
    fun helpOnSetupOpensTheHelpDesk() {
        TestHost.start(SetupActivity::class.java).findViewById<View>(R.id.help).performClick()
        val page = TestHost.follow(WebViewActivity::class.java)
        // Setup's help loads a different address from main's.
        assertEquals("https://helpdesk.example/servicedesk/customer/portal/5", shadowOf(webView(page)).lastLoadedUrl)
    }

    @Test
    fun surveySuccessHidesTheLootBox() {
        val page = openLootBox()
        assertEquals("Survey", page.get().findViewById<TextView>(R.id.title).text.toString())
        assertTrue(shadowOf(webView(page)).lastLoadedUrl.startsWith("https://survey.app.example/survey?lang="))
        // The page's script calls postMessage on the object registered as "Android". A message of
        // type success sets HasShownSurvey, and a freshly started MainActivity then hides the loot
        // view.
        val script = shadowOf(webView(page)).getJavascriptInterface("Android") as ElappJavaScriptInterface
        script.postMessage("""{"type":"success"}""")
        assertTrue(TestHost.storage().getBool(KeyValueStorage.StringKey.HasShownSurvey, false))
        assertEquals(View.GONE, TestHost.start(MainActivity::class.java).findViewById<View>(R.id.loot).visibility)
    }

    @Test
    fun pageDownloadGoesToDownloadsUnderTheDispositionName() {
        val page = openLootBox()
        shadowOf(webView(page)).downloadListener.onDownloadStart(
            "https://survey.app.example/report", "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val manager = page.get().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(1, shadowOf(manager).requestCount)
        // The single request is searched for under ids 0 and 1, whichever of them the manager gave
        // it.
        val request = shadowOf((0L..1L).firstNotNullOf { shadowOf(manager).getRequest(it) })
        assertEquals(Uri.parse("https://survey.app.example/report"), request.uri)
        assertEquals("report.pdf", request.destination.lastPathSegment)
    }

    @Test
    fun pageFileChooserGetsThePickedFilesOrNone() {
        val page = openLootBox()
        val chosen = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { chosen.add(it) }
        fun choose(resultCode: Int, data: Intent?) {
            // Each pick opens the chooser, which must launch ACTION_OPEN_DOCUMENT for a result.
            shadowOf(webView(page)).webChromeClient.onShowFileChooser(webView(page), callback, null)
            val picker = shadowOf(page.get()).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            // Pausing, stopping and restarting around the result follows the lifecycle of
            // returning from another activity before its result is delivered.
            page.pause().stop().restart()
            shadowOf(page.get()).receiveResult(picker.intent, resultCode, data)
            page.resume()
        }
        val photo = Uri.parse("content://photos/1")
        choose(Activity.RESULT_OK, Intent().setData(photo))
        // RESULT_OK with a data URI hands the callback a one-element array.
        assertArrayEquals(arrayOf(photo), chosen.single())
        choose(Activity.RESULT_CANCELED, null)
        // A cancelled pick still calls the callback, this time with null.
        assertNull(chosen[1])
    }
}
