/*
 * Launches the app's activity under Robolectric, optionally at the route in the elite.route system
 * property, and prints its web view's last loaded URL and bridge names.
 */
package com.torritix.runtime

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Starts the app under Robolectric: mvn test -Dtest=Start [-Delite.route=…] */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val web = launch(System.getProperty("elite.route")).get().web
        println("loaded: " + shadowOf(web).lastLoadedUrl)
        // The shadow keeps the registered JavaScript interfaces in a private map, read here by
        // reflection; its keys are the names the page can call.
        println("bridge: " + ReflectionHelpers.getField<Map<String, Any>>(shadowOf(web), "javascriptInterfaces").keys)
    }
}
