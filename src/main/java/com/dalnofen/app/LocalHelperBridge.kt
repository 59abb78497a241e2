/*
 * Carries the site's fetch calls to the loopback helper over a WebMessage channel. A
 * document-start script replaces window.fetch in pages of the site origin; calls aimed at the
 * helper become JSON messages holding id, method, path and body. The listener parses each message
 * on the main thread and runs forward on a pooled thread, which makes the HTTP request with
 * HttpURLConnection. The reply then goes back through the reply proxy on the main thread. In the
 * page, the reply's id finds the pending promise, which resolves with a Response or rejects with a
 * TypeError.
 */
package com.dalnofen.app

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.net.HttpURLConnection
import java.net.URL
import java.io.IOException
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Forwards the site's fetch calls to the local helper through a
 * WebMessageListener scoped to the site origin, so the request to the
 * helper is made natively rather than by the page.
 */
object LocalHelperBridge {

    /**
     * The shim matches URLs against this prefix plus a slash, so a bare origin without a trailing
     * path is left to the page's own fetch.
     */
    private const val HELPER = "http://127.0.0.1:${HelperServer.PORT}"
    private const val JS_OBJECT = "DalnoFenBridge"

    /**
     * Each forward may block up to its 180-second read timeout, so a cached pool lets concurrent
     * requests run on their own threads rather than queueing.
     */
    private val executor = Executors.newCachedThreadPool()
    private val mainThread = Handler(Looper.getMainLooper())

    // Runs in the site page before any site script; window.fetch is
    // rewritten so helper API calls go through the bridge object instead.
    private val SHIM_JS = """
        (() => {
            const bridge = window.$JS_OBJECT;
            if (!bridge) return;
            const HELPER = '$HELPER';
            const pending = new Map();
            let nextId = 1;
            bridge.onmessage = (event) => {
                const reply = JSON.parse(event.data);
                const request = pending.get(reply.id);
                if (!request) return;
                pending.delete(reply.id);
                if (reply.error) {
                    request.reject(new TypeError(reply.error));
                } else {
                    request.resolve(new Response(reply.body, {
                        status: reply.status,
                        headers: { 'Content-Type': 'application/json' }
                    }));
                }
            };
            const nativeFetch = window.fetch.bind(window);
            window.fetch = (input, init = {}) => {
                const url = typeof input === 'string' ? input : input.url;
                if (!url.startsWith(HELPER + '/')) return nativeFetch(input, init);
                return new Promise((resolve, reject) => {
                    const id = nextId++;
                    pending.set(id, { resolve, reject });
                    bridge.postMessage(JSON.stringify({
                        id,
                        method: init.method || 'GET',
                        path: url.slice(HELPER.length),
                        body: typeof init.body === 'string' ? init.body : null
                    }));
                });
            };
        })();
    """.trimIndent()

    /**
     * Installs the bridge on [webView] for pages under [siteOrigin].
     * Returns false when the WebView lacks the required features.
     */
    fun install(webView: WebView, siteOrigin: String): Boolean {
        // Both features are needed: the listener exposes the bridge object, and the document-start
        // script installs the shim before site code can capture the original fetch.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        ) {
            return false
        }
        // The same one-origin set limits both the bridge object and the shim, so pages from other
        // origins get neither.
        val origins = setOf(siteOrigin)

        WebViewCompat.addWebMessageListener(
            webView,
            JS_OBJECT,
            origins
        ) { _, message, _, _, replyProxy ->
            // Per the androidx contract this runs on the main thread: only
            // parse here, never perform network I/O inline.
            val raw = message.data ?: return@addWebMessageListener
            val request = JSONObject(raw)
            // The blocking HTTP work moves off the main thread here, and the parsed request object
            // is handed to that worker.
            executor.execute {
                val reply = forward(request)
                // The reply goes back on the main thread, the thread the listener itself runs on.
                mainThread.post { replyProxy.postMessage(reply.toString()) }
            }
        }
        // For a fetch of HELPER + "/status" with no init, the shim posts method GET, path
        // "/status" and body null; a request body is sent only when init.body is a string.
        WebViewCompat.addDocumentStartJavaScript(webView, SHIM_JS, origins)
        return true
    }

    private fun forward(request: JSONObject): JSONObject {
        // The id is echoed in every reply, including error replies, so the page can always settle
        // the matching promise.
        val reply = JSONObject().put("id", request.getInt("id"))
        val method = request.getString("method").uppercase()
        val path = request.getString("path")
        // The method is uppercased first, so "post" is accepted. A leading slash keeps the
        // concatenated URL on the helper host and port.
        if (!path.startsWith("/") || method !in setOf("GET", "POST")) {
            return reply.put("error", "unsupported request")
        }
        return try {
            val connection =
                URL(HELPER + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 3_000
            connection.readTimeout = 180_000
            // A missing or JSON-null body means no request body, and doOutput stays unset for it.
            val body = if (request.isNull("body")) null else request.optString("body")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            // Status 400 and above is read from errorStream, so the helper's error body still
            // reaches the page along with the real status.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            // A null stream or an empty response gives an empty body string, not an error.
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            connection.disconnect()
            reply.put("status", status).put("body", text)
        } catch (error: IOException) {
            // Only I/O failures become error replies, and the page rejects those with a TypeError.
            reply.put("error", error.message ?: "helper unreachable")
        }
    }
}
