/*
 * Runs the app under Robolectric, prints the first loaded URL and keeps it open for the seconds
 * system property (default 0), then pauses, stops and destroys the activity.
 */
package com.dalnofen.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** README's start command; its name keeps it out of `mvn test`. */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        println("Loaded ${shadowOf(controller.get().webView).lastLoadedUrl}")
        Thread.sleep(1000 * System.getProperty("seconds", "0").toLong())
        controller.pause().stop().destroy()
    }
}
