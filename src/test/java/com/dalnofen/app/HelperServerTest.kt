/*
 * Starts the activity while the test itself holds HelperServer.PORT, so the helper logs one start
 * failure and bridge requests report a refused connection; a later start then serves the cache dir
 * as tmpdir, and starting again spawns no second dalnofen-helper thread.
 */
package com.dalnofen.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class HelperServerTest {

    private fun logged(message: String) = ShadowLog.getLogsForTag("DalnoFenHelper").count { it.msg == message }

    private fun helperThreads() = Thread.getAllStackTraces().keys.filter { it.name == "dalnofen-helper" }

    @Test
    fun failedStartIsRetriedAndTheHelperServesFromTheCacheDir() {
        // use releases the port as soon as setup has logged the failure, which lets the later
        // start bind it.
        val activity = ServerSocket(HelperServer.PORT, 1, InetAddress.getByName("127.0.0.1")).use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            await { logged("Helper failed to start").takeIf { it == 1 } }
            activity
        }
        assertEquals("Connection refused", activity.webView.send("GET", "/").getString("error"))
        HelperServer.start(activity)
        assertEquals(activity.cacheDir.absolutePath, JSONObject(await { helperGet("/") }).getString("tmpdir"))
        val running = helperThreads()
        HelperServer.start(activity)
        assertTrue((helperThreads() - running).isEmpty())
    }
}
