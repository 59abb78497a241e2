/*
 * Drives MainActivity under Robolectric and checks its WebView wiring: the launcher entry and
 * theme, and a first load of the site with JavaScript, DOM storage and an app user-agent suffix.
 * Links on the site stay in the WebView, while other links and downloads go to ACTION_VIEW. Back
 * presses follow history, and history survives recreation.
 */
package com.dalnofen.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = shadowOf(activity.webView)

    /**
     * A tapped main-frame GET link; only the URL differs between the requests the tests build.
     */
    private fun linkTo(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun assertViewStarted(url: String) {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }

    @Test
    fun launchOpensTheSiteFullScreen() {
        val launcher = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        assertEquals(R.style.Theme_DalnoFen, activity.applicationInfo.theme)
        assertEquals("https://dalnofen.example/", webView.lastLoadedUrl)
        val settings = activity.webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertTrue(settings.userAgentString.endsWith(" DalnoFenApp/1"))
    }

    @Test
    fun linksOffTheSiteGoToAnotherApp() {
        val client = webView.webViewClient
        // A path on the site returns false, keeping the load in the WebView and starting nothing.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, linkTo("https://dalnofen.example/news")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, linkTo("https://other.example/")))
        assertViewStarted("https://other.example/")
        // checkActivities(true) makes an unresolved start throw, so the mailto case passes only if
        // the client returns true without letting that escape.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, linkTo("mailto:team@dalnofen.example")))
    }

    @Test
    fun downloadsGoToAnotherApp() {
        webView.downloadListener.onDownloadStart("https://dalnofen.example/a.pdf", "", "", "application/pdf", 1)
        assertViewStarted("https://dalnofen.example/a.pdf")
    }

    @Test
    fun backGoesThroughHistoryThenFinishes() {
        // With two entries canGoBack is true, so the first press calls goBack instead of
        // finishing; after it, the second press finishes.
        webView.pushEntryToHistory("https://dalnofen.example/")
        webView.pushEntryToHistory("https://dalnofen.example/news")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        // History added after finishing still makes the next press go back, so the choice is made
        // afresh on every press.
        webView.pushEntryToHistory("https://dalnofen.example/about")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, webView.goBackInvocations)
    }

    @Test
    fun recreationRestoresHistory() {
        webView.pushEntryToHistory("https://dalnofen.example/news")
        // The restored WebView must reopen the saved entry instead of loading the start URL again.
        controller.recreate()
        val restored = controller.get().webView
        assertEquals("https://dalnofen.example/news", restored.copyBackForwardList().currentItem!!.url)
        assertNotEquals("https://dalnofen.example/", shadowOf(restored).lastLoadedUrl)
    }
}
