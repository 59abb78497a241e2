/*
 * Checks the bridge MainActivity installs between the site's page and the local helper: a listener
 * named DalnoFenBridge and a start script that replaces window.fetch, both for the site origin
 * only. Forwarded requests return the helper's status and body, malformed ones are refused before
 * they reach it, and a missing WebView feature leaves nothing installed.
 */
package com.dalnofen.app

import android.webkit.WebView
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.webview.ShadowWebViewCompat
import stubs.webview.ShadowWebViewFeature

@RunWith(RobolectricTestRunner::class)
class LocalHelperBridgeTest {

    private val site = "https://dalnofen.example"
    private val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().webView

    private fun JSONObject.answer(key: String) = JSONObject(getString("body")).getString(key)

    @Test
    fun bridgeIsInstalledForTheSiteOnly() {
        val listener = ShadowWebViewCompat.listeners.getValue(webView)
        assertEquals("DalnoFenBridge", listener.name)
        assertEquals(setOf(site), listener.origins)
        assertTrue(ShadowWebViewCompat.scripts[webView]!!.first.contains("window.fetch = "))
        assertEquals(setOf(site), ShadowWebViewCompat.scripts[webView]!!.second)
        assertFalse(ShadowWebViewCompat.postFromPage(webView, "https://other.example", "{}") {})
    }

    @Test
    fun requestsAreForwardedToTheHelper() {
        // Waits for the helper to answer on its port before any request is forwarded.
        await { helperGet("/") }
        assertEquals("ok", webView.send("GET", "/").answer("status"))
        val missing = webView.send("GET", "/missing")
        assertEquals(404, missing.getInt("status"))
        assertEquals("not found", missing.answer("error"))
        // Lower-case post is still forwarded, and its body, the JSON string {, reaches the helper,
        // which answers 400 invalid JSON.
        val invalid = webView.send("post", "/", "\"{\"")
        assertEquals(400, invalid.getInt("status"))
        assertEquals("invalid JSON", invalid.answer("error"))
    }

    @Test
    fun unsupportedRequestsAreRefused() {
        assertEquals("unsupported request", webView.send("PUT", "/").getString("error"))
        // PUT and a path without a leading slash are refused by the bridge itself, so the error
        // sits at the top of the reply, not in a helper body.
        assertEquals("unsupported request", webView.send("GET", "missing").getString("error"))
    }

    @Test
    fun withAFeatureMissingNothingIsInstalled() {
        for (feature in listOf(WebViewFeature.WEB_MESSAGE_LISTENER, WebViewFeature.DOCUMENT_START_SCRIPT)) {
            ShadowWebViewFeature.missing.add(feature)
            val other = WebView(webView.context)
            assertFalse(LocalHelperBridge.install(other, site))
            assertTrue(other !in ShadowWebViewCompat.listeners && other !in ShadowWebViewCompat.scripts)
            // Cleared each round so that exactly one feature is missing per check.
            ShadowWebViewFeature.missing.clear()
        }
    }
}
