/*
 * Hosts the site in a full-screen WebView backed by the on-device helper. The helper is started
 * and the fetch bridge installed before the first page load. Navigation stays inside the WebView
 * only for the site host; other links and downloads go to external apps. WebView history is saved
 * and restored with the activity state, and Back walks that history before the default handling.
 */
package com.dalnofen.app

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Start the embedded local helper before loading the site.
        HelperServer.start(applicationContext)

        webView = WebView(this)
        setContentView(webView)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // The platform's default agent is kept, and the app marker is appended after it.
            userAgentString = "$userAgentString DalnoFenApp/1"
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // The match is exact, so subdomains of the site host also open externally.
                if (request.url.host == SITE_HOST) return false
                openExternally(request.url)
                return true
            }
        }
        webView.setDownloadListener { url, _, _, _, _ ->
            openExternally(Uri.parse(url))
        }

        // Bridges the site's helper API calls to the on-device helper.
        LocalHelperBridge.install(webView, SITE_ORIGIN)

        // After recreation the restored history replaces a fresh load, so the user returns to the
        // page they were on.
        if (savedInstanceState == null) {
            webView.loadUrl("$SITE_ORIGIN/")
        } else {
            webView.restoreState(savedInstanceState)
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // The callback is disabled briefly so the re-dispatch reaches the default
                    // handler, which usually closes the activity. It is then re-enabled for later
                    // presses.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's back/forward list in the same bundle that restoreState reads in
        // onCreate.
        webView.saveState(outState)
    }

    private fun openExternally(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            // No handler for the link; nothing to do.
        }
    }

    companion object {
        private const val SITE_HOST = "dalnofen.example"
        private const val SITE_ORIGIN = "https://$SITE_HOST"
    }
}
