/*
 * Helpers shared by the tests; await runs the main looper between polls, so work the app queues
 * there can finish while a test waits.
 */
package com.dalnofen.app

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.webview.ShadowWebViewCompat
import java.net.URL

val MainActivity.webView get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** Polls [value], running the main looper between tries, until it is not null. */
fun <T : Any> await(value: () -> T?): T {
    // 500 tries 20 ms apart give roughly ten seconds before timing out.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/**
 * Null on any failure, such as a refused connection, so await can poll it.
 */
fun helperGet(path: String) = runCatching { URL("http://127.0.0.1:${HelperServer.PORT}$path").readText() }.getOrNull()

/** Sends a request through the bridge from the site's page and waits for the reply. */
fun WebView.send(method: String, path: String, body: String = "null"): JSONObject {
    var reply: String? = null
    // body is spliced in raw, so it must already be JSON; the default is JSON null.
    val request = """{"id":7,"method":"$method","path":"$path","body":$body}"""
    assertTrue(ShadowWebViewCompat.postFromPage(this, "https://dalnofen.example", request) { reply = it })
    return JSONObject(await { reply }).also { assertEquals(7, it.getInt("id")) }
}
