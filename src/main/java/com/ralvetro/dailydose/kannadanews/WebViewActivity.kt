/*
 * Shows a web page whose URL comes with the launching intent in a WebView, and stops the user
 * reading it while offline. onCreate reads the URL, then either calls loadWeb or shows the error
 * image and the connection dialog. loadWeb wires the WebView to two inner client classes, which
 * switch the WebView, error image and overlay between visible and gone as pages start, finish or
 * fail. Lost connection is also caught from a local broadcast registered in onStart and released
 * in onStop, and from touches while offline. Each of these paths ends in connectionLostAlert,
 * whose retry reloads and whose other button closes the activity.
 */
package com.ralvetro.dailydose.kannadanews

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ralvetro.dailydose.kannadanews.Utility.NetworkChangeReceiver
import com.ralvetro.dailydose.kannadanews.Utility.NetworkUtils

class WebViewActivity : AppCompatActivity() {


    var pageTitle: String? = null
    /**
     * Starting URL from the intent, and the fallback whenever the WebView has no URL of its own
     * yet.
     */
    var _mUrl: String? = null
    private val networkUtils = NetworkUtils()

    override fun onStart() { // register network status receivers
        super.onStart()
        // Listens for a local broadcast whose action is the string resource keySendInternetStatus.
        // mNotificationReceiverInternet handles it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mNotificationReceiverInternet,
            IntentFilter(getString(R.string.keySendInternetStatus))
        )


        // Marshmallow version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only registered from Marshmallow up, so below M networkChangeReceiver is never
            // registered.
            val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            registerReceiver(networkChangeReceiver, intentFilter)
        }
    }

    private val mNotificationReceiverInternet: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {

            if (intent != null) {
                val bun = intent.extras
                if (bun != null) {
                    if (!bun.isEmpty) {
                        // The default is false, so a broadcast that has extras but no
                        // "isConnected" key counts as disconnected.
                        val isNetworkStatusConnected = intent.getBooleanExtra("isConnected", false)
                        if (!isNetworkStatusConnected) {

                            // The WebView URL is null until a page has started loading, so the
                            // intent URL is used in that case.
                            val CurrentUrl = if (findViewById<WebView>(R.id.webView).url == null) {
                                _mUrl
                            } else {
                                findViewById<WebView>(R.id.webView).url
                            }
                            connectionLostAlert("Quit", CurrentUrl!!)
                        }
                    }
                }
            }
        }
    }

    private val networkChangeReceiver = NetworkChangeReceiver()


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        val bundle = intent.extras
        if (bundle != null) {
            // Keys "LinkUrl" and "LinkTitle". If there are no extras, both fields stay null.
            _mUrl = bundle.getString("LinkUrl")
            pageTitle = bundle.getString("LinkTitle")
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        title = "Privacy Policy"
        // Online means the page loads at once. Offline means the error image, the overlay and the
        // dialog appear, and loadWeb is not called.
        if (networkUtils.haveNetworkConnection(this@WebViewActivity)) {
            loadWeb(_mUrl)
        } else {
            findViewById<ImageView>(R.id.imgv_network_error).setVisibility(View.VISIBLE)
            findViewById<WebView>(R.id.webView).setVisibility(View.GONE)
            findViewById<RelativeLayout>(R.id.overlayView).setVisibility(View.VISIBLE)
            connectionLostAlert("Quit", _mUrl!!)
        }
    }


    /**
     * Checks the network again at each page start and finish, so a link followed while offline
     * shows the error state and not a blank page.
     */
    inner class myWebClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            if (networkUtils.haveNetworkConnection(this@WebViewActivity)) {
                findViewById<ImageView>(R.id.imgv_network_error).setVisibility(View.GONE)
                findViewById<WebView>(R.id.webView).setVisibility(View.VISIBLE)
                findViewById<RelativeLayout>(R.id.overlayView).setVisibility(View.VISIBLE)
                super.onPageStarted(view, url, favicon)
            } else { // show network error
                findViewById<WebView>(R.id.webView).setVisibility(View.GONE)
                findViewById<ImageView>(R.id.imgv_network_error).setVisibility(View.VISIBLE)
                findViewById<RelativeLayout>(R.id.overlayView).setVisibility(View.VISIBLE)
                connectionLostAlert("Quit", url)
            }
        }

        /**
         * The overlay is hidden only when a page finishes while online. Offline, it stays visible
         * over the error image.
         */
        override fun onPageFinished(view: WebView, url: String) {
            if (networkUtils.haveNetworkConnection(this@WebViewActivity)) {
                findViewById<WebView>(R.id.webView).setVisibility(View.VISIBLE)
                findViewById<RelativeLayout>(R.id.overlayView).setVisibility(View.GONE)
                super.onPageFinished(view, url)
            }
        }

        /**
         * This overload runs for any failed resource; only a failed main frame hides the page
         * behind the error image.
         */
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            if (request.isForMainFrame) try {
                findViewById<WebView>(R.id.webView).setVisibility(View.GONE)
                findViewById<ImageView>(R.id.imgv_network_error).setVisibility(View.VISIBLE)
                findViewById<RelativeLayout>(R.id.overlayView).setVisibility(View.VISIBLE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    inner class MyWebChromeClient : WebChromeClient() {
        override fun onJsConfirm(
            view: WebView,
            url: String,
            message: String,
            result: JsResult,
        ): Boolean {
            return super.onJsConfirm(view, url, message, result)
        }

        override fun onJsPrompt(
            view: WebView,
            url: String,
            message: String,
            defaultValue: String,
            result: JsPromptResult,
        ): Boolean {
            return super.onJsPrompt(view, url, message, defaultValue, result)
        }

        override fun onJsAlert(
            view: WebView,
            url: String,
            message: String,
            result: JsResult,
        ): Boolean {
            // Confirming the result lets the page's alert() call return. Returning true tells the
            // WebView the alert was handled, so it shows no dialog of its own.
            result.confirm()
            // An alert with the text "exit", in any case, closes the activity. Any other text
            // appears as a long toast.
            if (message.equals("exit", ignoreCase = true)) {
                finish()
            } else {
                showToast(message)
            }
            return true
        }
    }

    private fun loadWeb(url: String?) {

        // Runs on each call. The retry button calls it again, so settings, clients and the touch
        // listener are set again each time.
        findViewById<WebView>(R.id.webView).getSettings().setJavaScriptEnabled(true)
        findViewById<WebView>(R.id.webView).getSettings().setBuiltInZoomControls(false)
        findViewById<WebView>(R.id.webView).setWebViewClient(myWebClient())
        findViewById<WebView>(R.id.webView).setWebChromeClient(MyWebChromeClient())
        // Page script can reach JavaScriptHandler through this object name.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(
            JavaScriptHandler(),
            "Your_Handler_NAME"
        )
        try {
            // An empty HTML document is loaded first, so the previous page is replaced before the
            // new URL starts.
            findViewById<WebView>(R.id.webView).loadData("", "text/html", null)
            findViewById<WebView>(R.id.webView).loadUrl(url!!)
        } catch (e: Exception) {
            // A failed load is only printed. The WebView keeps whatever it showed.
            e.printStackTrace()
        }
        // Returns false so the WebView still handles every touch. A touch going down while offline
        // only adds the connection dialog.
        findViewById<WebView>(R.id.webView).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN && !networkUtils.haveNetworkConnection(this@WebViewActivity)) {
                connectionLostAlert("Quit", findViewById<WebView>(R.id.webView).getUrl() ?: _mUrl!!)
            }
            false
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onBackPressed() {
        // Back walks the WebView history first. Only when none is left does it clear the cache and
        // finish.
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            findViewById<WebView>(R.id.webView).clearCache(true)
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow behaves exactly like the back key.
        onBackPressed()
        return true
    }

    /**
     * A dialog that cannot be dismissed without a choice. YES clears the WebView cache and
     * finishes, and No only closes the dialog.
     */
    fun generalDailog(title: String, message: String) {
        try {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(title)
            builder.setMessage(message)
            builder.setCancelable(false)
            builder.setPositiveButton("YES") { dialog, which ->
                try {
                    findViewById<WebView>(R.id.webView).clearCache(true)
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            builder.setNegativeButton("No") { dialog, which -> dialog.cancel() }
            val alertDialog = builder.create()
            alertDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each call builds a new dialog with its own buttons. The isShowing check below looks only at
     * that new dialog.
     */
    protected fun connectionLostAlert(noButtonText: String, url: String) {
        try {
            // Hides the page so it cannot be read behind the dialog.
            findViewById<WebView>(R.id.webView).setVisibility(View.GONE)
            val dialog = AppCompatDialog(this)
            dialog.setContentView(R.layout.general_custom_dialog_network_error)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.findViewById<TextView>(R.id.tvDialogTitle)!!.setText(getString(R.string.noInternetConnection))
            dialog.findViewById<TextView>(R.id.tvDialogRetry)!!.setOnClickListener(View.OnClickListener {
                dialog.cancel()
                // Retry checks the network again. Online, it reloads the URL unless isTextEmpty
                // rejects it. Offline, it calls itself to open a fresh dialog with the same
                // arguments.
                if (networkUtils.haveNetworkConnection(this@WebViewActivity)) {
                    if (!isTextEmpty(url)) {
                        loadWeb(url)
                    }
                    dialog.cancel()
                } else {
                    connectionLostAlert(noButtonText, url)
                }
            })
            val tvDialogCancel: TextView = dialog.findViewById<TextView>(R.id.tvDialogCancel)!!
            // The caller chooses the text of the closing button. Every caller here passes "Quit".
            tvDialogCancel.setText(noButtonText)
            dialog.findViewById<TextView>(R.id.tvDialogCancel)!!
                .setOnClickListener(View.OnClickListener {
                    dialog.cancel()
                    finish()
                })
            if (!dialog.isShowing) {
                dialog.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Show Toast
    private fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Returns true for null, for text that is blank after trimming, and for "null" in any case.
     */
    protected fun isTextEmpty(text: String?): Boolean {
        return if (text != null) {
            try {
                // Trims from both ends every character whose code is 0x20 or below, as String.trim
                // does.
                var st = 0
                var len = text.length - 1
                var end = len
                var inside = false
                while (st <= end) {
                    // Until the first character that is not a space, the loop scans forward from
                    // st. After that, it scans backward from end. For "  ab ", st moves to 2, end
                    // moves from 4 to 3, and the kept text is "ab".
                    val index: Int = if (!inside) st else end
                    val space = text[index].code <= 0x20
                    if (inside) {
                        if (space) {
                            end--
                        } else {
                            break
                        }
                    } else {
                        if (space) {
                            st++
                        } else {
                            inside = true
                        }
                    }
                }
                // For "   ", st passes end at 3 > 2, so subSequence(3, 3) is empty and the result
                // is true. For " Null ", the kept text is "Null", which also gives true.
                val result = text.subSequence(st, end + 1).toString()
                result.length == 0 || result.equals("null", ignoreCase = true)
            } catch (e: Exception) {
                false
            }
        } else {
            true
        }
    }

    class JavaScriptHandler {
        @JavascriptInterface
        fun setResult(value: String?, msg: String, status: String) {
        }
    }

    /**
     * Releases what onStart registers. unregisterReceiver throws if the receiver was never
     * registered, as happens below M. The try lets super.onStop() still run.
     */
    override fun onStop() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiverInternet)
            // This runs after the local receiver has been released, so below M the throw from here
            // skips nothing else.
            unregisterReceiver(networkChangeReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onStop()
    }
}
