/*
 * Launches the bundled Python helper once on a daemon thread: Chaquopy is booted if needed, the
 * interpreter's TMPDIR is pointed at the app cache, and the helper module's start_server is called
 * on the loopback address and PORT.
 */
package com.dalnofen.app

import android.content.Context
import android.util.Log
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import kotlin.concurrent.thread

/**
 * Runs the bundled Python helper (through Chaquopy) on a background
 * daemon thread, serving on 127.0.0.1:[PORT].
 */
object HelperServer {

    private const val TAG = "DalnoFenHelper"

    const val PORT = 5017

    private var started = false

    @Synchronized
    fun start(context: Context) {
        if (started) return
        // The flag is set before the thread launches, so a second call made while Python is still
        // booting returns at once instead of starting another helper.
        started = true

        thread(name = "dalnofen-helper", isDaemon = true) {
            try {
                if (!Python.isStarted()) {
                    Python.start(AndroidPlatform(context))
                }
                val py = Python.getInstance()

                // Point the helper's TMPDIR at the app cache directory.
                val os = py.getModule("os")
                os["environ"]!!
                    .callAttr("__setitem__", "TMPDIR", context.cacheDir.absolutePath)

                // Imported only after TMPDIR is set, so any code that runs while the module loads
                // already sees the cache path.
                val helper = py.getModule("helper")
                helper.callAttr("start_server", "127.0.0.1", PORT)
                Log.i(TAG, "Helper running on 127.0.0.1:$PORT")
            } catch (error: Exception) {
                Log.e(TAG, "Helper failed to start", error)
                // Takes the same monitor as the @Synchronized start, so clearing the flag cannot
                // race a concurrent call, and a later start can retry after a failure.
                synchronized(HelperServer) { started = false }
            }
        }
    }
}
