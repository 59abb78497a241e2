// Stand-in for the WebView's message-listener support (tests and the start only): Robolectric shadows of
// androidx.webkit's WebViewFeature and WebViewCompat, registered in src/test/resources/robolectric.properties.
package stubs.webview

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        /** The features a test has switched off. */
        val missing = mutableSetOf<String>()

        /**
         * Every feature reports as supported unless a test lists it in missing, whereas in
         * androidx.webkit support depends on the installed WebView.
         */
        @JvmStatic @Implementation fun isFeatureSupported(feature: String) = feature !in missing
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    class Listener(val name: String, val origins: Set<String>, val listener: WebViewCompat.WebMessageListener)

    companion object {
        val listeners = mutableMapOf<WebView, Listener>()
        val scripts = mutableMapOf<WebView, Pair<String, Set<String>>>()

        @JvmStatic @Implementation
        fun addWebMessageListener(view: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
            listeners[view] = Listener(name, origins, listener)
        }

        @JvmStatic @Implementation
        fun addDocumentStartJavaScript(view: WebView, script: String, origins: Set<String>): ScriptHandler {
            scripts[view] = script to origins
            // The returned handler's remove does nothing, unlike androidx.webkit, where it removes
            // the script.
            return ScriptHandler {}
        }

        /** What a page at [origin] does when it calls the bridge's postMessage; false when it has no bridge. */
        fun postFromPage(view: WebView, origin: String, data: String, onReply: (String) -> Unit): Boolean {
            val bridge = listeners[view]?.takeIf { origin in it.origins } ?: return false
            bridge.listener.onPostMessage(view, WebMessageCompat(data), Uri.parse(origin), true, object : JavaScriptReplyProxy() {
                override fun postMessage(message: String) = onReply(message)
                override fun postMessage(message: ByteArray) = onReply(String(message))
            })
            return true
        }
    }
}
