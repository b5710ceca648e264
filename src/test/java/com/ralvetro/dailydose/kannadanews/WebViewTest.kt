/*
 * Checks WebViewActivity as the drawer's Privacy Policy item opens it. It covers loading the
 * bundled page, JavaScript alerts, history navigation, the offline dialog with its retry and quit,
 * connectivity broadcasts, touches while offline and failed loads. setOnline sets the active
 * network info on the shadowed ConnectivityManager, and every test ends back online. The WebView's
 * clients are reached through its shadow and called directly with the events under test.
 */
package com.ralvetro.dailydose.kannadanews

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.webkit.JsResult
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewTest {

    private val policy = "file:///android_asset/privacy_policy.html"

    @After
    fun backOnline() = setOnline(true)

    /**
     * Returns the latest dialog after checking by its title and quit texts that it is the
     * no-internet one, or null when no dialog was shown.
     */
    private fun noInternetDialog(): AppCompatDialog? {
        val dialog = ShadowDialog.getLatestDialog() as AppCompatDialog? ?: return null
        assertEquals("No internet connection. Check your connection and try again.",
            dialog.findViewById<TextView>(R.id.tvDialogTitle)!!.text)
        assertEquals("Quit", dialog.findViewById<TextView>(R.id.tvDialogCancel)!!.text)
        return dialog
    }

    private fun alert(page: WebViewActivity, message: String): Boolean {
        // The receiver does nothing, because only the chrome client's return value and its effects
        // on the activity are checked.
        val result = JsResult(object : JsResult.ResultReceiver {
            override fun onJsResultComplete(result: JsResult) {}
        })
        return shadowOf(page.webView()).webChromeClient.onJsAlert(page.webView(), policy, message, result)
    }

    @Test
    fun onlinePageLoadsWithJavaScriptAndAlertsToastOrClose() {
        val page = openPrivacyPolicy()
        assertEquals(policy, shadowOf(page.webView()).lastLoadedUrl)
        assertTrue(page.webView().settings.javaScriptEnabled)
        assertNull(ShadowDialog.getLatestDialog())

        // The app handles an alert, returning true and toasting its message. The message "EXIT"
        // finishes the activity.
        assertTrue(alert(page, "Saved"))
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertFalse(page.isFinishing)
        alert(page, "EXIT")
        assertTrue(page.isFinishing)
    }

    @Test
    fun backAndUpStepBackThroughHistoryThenClose() {
        val page = openPrivacyPolicy()
        val webView = page.webView()
        // Links followed on the page, as the WebView records them
        for (url in listOf(policy, "https://example.org/one", "https://example.org/two")) {
            // Three history entries, with the last one current.
            shadowOf(webView).pushEntryToHistory(url)
        }
        // Back and up each step one entry back while there is history; up on the first entry
        // finishes the page and clears the WebView cache.
        page.onBackPressed()
        assertEquals("https://example.org/one", webView.url)
        page.onSupportNavigateUp()
        assertEquals(policy, webView.url)
        assertFalse(page.isFinishing)
        page.onSupportNavigateUp()
        assertTrue(page.isFinishing)
        assertTrue(shadowOf(webView).wasClearCacheCalled())
    }

    @Test
    fun offlinePageShowsTheDialogAndRetryOrQuit() {
        setOnline(false)
        val page = openPrivacyPolicy()
        // Offline, nothing is loaded and the dialog shows instead.
        assertNull(shadowOf(page.webView()).lastLoadedUrl)
        val first = noInternetDialog()!!
        assertTrue(first.isShowing)

        // Retry while still offline closes the dialog and shows a new one.
        first.findViewById<TextView>(R.id.tvDialogRetry)!!.performClick()
        val second = noInternetDialog()!!
        assertNotSame(first, second)
        assertTrue(second.isShowing)
        assertFalse(first.isShowing)

        setOnline(true)
        // Retry once online loads the page and closes the dialog.
        second.findViewById<TextView>(R.id.tvDialogRetry)!!.performClick()
        assertEquals(policy, shadowOf(page.webView()).lastLoadedUrl)
        assertFalse(second.isShowing)

        setOnline(false)
        // A page start while offline hides the WebView, shows the error image and brings a third
        // dialog, whose Quit finishes the activity.
        shadowOf(page.webView()).webViewClient.onPageStarted(page.webView(), "https://example.org/", null)
        assertEquals(View.GONE, page.webView().visibility)
        assertEquals(View.VISIBLE, page.findViewById<ImageView>(R.id.imgv_network_error).visibility)
        val third = noInternetDialog()!!
        assertNotSame(second, third)
        third.findViewById<TextView>(R.id.tvDialogCancel)!!.performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun connectivityChangeToOfflineShowsTheDialogOnAnOpenPage() {
        val page = openPrivacyPolicy()
        // A connectivity broadcast while online shows nothing, while the same broadcast after
        // going offline shows the dialog; idle lets the receiver run.
        page.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        assertNull(ShadowDialog.getLatestDialog())

        setOnline(false)
        page.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        assertTrue(noInternetDialog()!!.isShowing)
    }

    @Test
    fun oneTouchGestureOfflineShowsOneDialog() {
        val page = openPrivacyPolicy()
        setOnline(false)
        // Down, move and up form one gesture, and while offline the whole gesture must yield
        // exactly one dialog, not one per event.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            page.webView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0))
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertTrue(noInternetDialog()!!.isShowing)
    }

    @Test
    fun onlyAFailedMainFrameHidesThePage() {
        val page = openPrivacyPolicy()
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // Builds a failed request either for the main frame or for a sub-resource on another host.
        fun failed(mainFrame: Boolean) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(if (mainFrame) policy else "https://ads.example.org/banner.png")
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val errorImage = page.findViewById<ImageView>(R.id.imgv_network_error)
        // A failed sub-resource leaves the page shown; only a failed main frame swaps it for the
        // error image.
        shadowOf(page.webView()).webViewClient.onReceivedError(page.webView(), failed(false), error)
        assertEquals(View.VISIBLE, page.webView().visibility)
        assertEquals(View.GONE, errorImage.visibility)
        shadowOf(page.webView()).webViewClient.onReceivedError(page.webView(), failed(true), error)
        assertEquals(View.GONE, page.webView().visibility)
        assertEquals(View.VISIBLE, errorImage.visibility)
    }
}
