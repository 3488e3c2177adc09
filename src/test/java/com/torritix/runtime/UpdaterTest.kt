package com.torritix.runtime

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.UpdateServer
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own folder and page edits
     * don't carry over.
     */
    private val dir = Files.createTempDirectory("www")
    /**
     * Reference bytes of the stub page, compared with what the app stores and serves.
     */
    private val page = File("stubs/www/index.html").readBytes()
    private lateinit var server: HttpServer
    /**
     * Launched on first use in a test body, which comes after serve() has started the server.
     */
    private val activity by lazy { launch().get() }
    /**
     * A getter, so each read sees the file as it is now.
     */
    private val copy get() = File(app.filesDir, "ota/index.html")

    @Before
    fun serve() {
        for (name in listOf("index.html", "update.apk")) Files.copy(Path.of("stubs/www", name), dir.resolve(name))
        server = UpdateServer.start(dir, UpdateServer.PORT)
    }

    @After
    fun stop() = server.stop(0)

    /** Runs the main looper until the page is told a stage other than progress; what it was told. */
    private fun updates(): List<JSONObject> {
        val told = mutableListOf<JSONObject>()
        val looper = shadowOf(Looper.getMainLooper())
        // Ten seconds in nanoseconds; past it, check fails and shows what was collected.
        val end = System.nanoTime() + 10_000_000_000
        var last = shadowOf(activity.web).lastEvaluatedJavascript
        // Keeps going while nothing was told yet or the last stage was apk-progress, so
        // [apk-progress, apk-progress, need-permission] ends after the third.
        while (told.lastOrNull()?.getString("stage").let { it == null || it == "apk-progress" }) {
            check(System.nanoTime() < end) { "the page was told $told" }
            // Sleeps while idle so background work can post back; otherwise it runs one task at a
            // time, so each script is read before a later one replaces it.
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            val js = shadowOf(activity.web).lastEvaluatedJavascript
            // Compares by reference, so a new script with the same text as the last is still
            // collected.
            if (js !== last && js.startsWith("window.onEliteUpdate"))
                // For window.onEliteUpdate({...}), the text after "onEliteUpdate(" minus the final
                // ")" is the JSON object.
                told += JSONObject(js.substringAfter("onEliteUpdate(").dropLast(1))
            last = js
        }
        return told
    }

    private fun checkAndFetch() {
        // The check's messages are drained first, so the next updates() sees only the fetch.
        activity.bridge.checkUpdate(); updates()
        activity.bridge.fetchUpdate()
        assertEquals("1.1.0", updates().last().getString("ota"))
    }

    @Test
    fun updateInfoDescribesWhatRuns() {
        activity.bridge.bootOk()
        val info = JSONObject(activity.bridge.updateInfo())
        assertTrue(info.getBoolean("configured"))
        // Nothing has been fetched yet, so ota is empty, and the counters start at 0.
        assertEquals(listOf("1.0.0", "1", "", "1.0.0", "0", "0"),
            listOf("apk", "shell", "ota", "running", "fails", "checked").map { info.get(it).toString() })
    }

    @Test
    fun checkTellsWhetherThePageOrTheApkIsNewer() {
        activity.bridge.checkUpdate()
        val same = updates().last()
        assertEquals("checked", same.getString("stage"))
        assertEquals("1.1.0", same.getString("latest"))
        assertTrue(same.getBoolean("html")); assertFalse(same.getBoolean("apk"))
        // With APP_SHELL changed to 2, the APK is reported as newer instead of the page.
        Files.writeString(dir.resolve("index.html"), String(page).replace("APP_SHELL = '1'", "APP_SHELL = '2'"))
        activity.bridge.checkUpdate()
        val other = updates().last()
        assertFalse(other.getBoolean("html")); assertTrue(other.getBoolean("apk"))
        // With the server down, the check ends in the error stage.
        server.stop(0)
        activity.bridge.checkUpdate()
        assertEquals("error", updates().last().getString("stage"))
    }

    @Test
    fun fetchKeepsTheCopyWhenThePageDoesNotMatch() {
        checkAndFetch()
        assertArrayEquals(page, copy.readBytes())
        // The fetch reuses the metadata saved at the last check, so the rewritten page fails the
        // sha comparison.
        Files.writeString(dir.resolve("index.html"), String(page).replace("1.1.0", "1.2.0"))
        activity.bridge.fetchUpdate()
        assertEquals("sha", updates().last().getString("error"))
        val prefs = app.getSharedPreferences("elite_update", 0)
        // Blanking the stored sha gives a different rejection, content; in both cases the copy
        // fetched first stays.
        prefs.edit().putString("meta", JSONObject(prefs.getString("meta", null)!!).put("sha", "").toString()).commit()
        activity.bridge.fetchUpdate()
        assertEquals("content", updates().last().getString("error"))
        assertArrayEquals(page, copy.readBytes())
    }

    @Test
    fun appliedPageRunsUntilTheBootGuardOrANewerApk() {
        checkAndFetch()
        activity.bridge.applyUpdate()
        // Runs the queued main-looper work before the loaded URL is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(Updater.OTA_URL, shadowOf(activity.web).lastLoadedUrl)
        // Calls the client as the WebView would for OTA_URL, and expects the fetched copy's bytes.
        val served = shadowOf(activity.web).webViewClient.shouldInterceptRequest(activity.web, request(Updater.OTA_URL))
        assertArrayEquals(page, served!!.data.readBytes())
        activity.bridge.bootOk()
        // After bootOk, the first two fresh launches still load the applied page and the third
        // falls back to the asset page.
        val starts = List(3) { shadowOf(launch().get().web).lastLoadedUrl }
        assertEquals(listOf(Updater.OTA_URL, Updater.OTA_URL, Updater.ASSET_URL), starts)
        // Once the installed APK's versionName matches the page's 1.1.0, a launch loads the asset
        // page and the copy is deleted.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.1.0"
        assertEquals(Updater.ASSET_URL, shadowOf(launch().get().web).lastLoadedUrl)
        assertFalse(copy.exists())
    }

    @Test
    fun installUpdateDownloadsTheApkThenAsksOrInstalls() {
        activity.bridge.checkUpdate(); updates()
        activity.bridge.installUpdate()
        val told = updates()
        // Without install permission, progress messages end in need-permission and the
        // unknown-sources settings screen is opened.
        assertEquals(listOf("apk-progress", "need-permission"), told.map { it.getString("stage") }.distinct())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        // With the permission granted, the second call ends in installing with a view intent whose
        // URI yields the downloaded APK.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        activity.bridge.installUpdate()
        assertEquals("installing", updates().last().getString("stage"))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertArrayEquals(File("stubs/www/update.apk").readBytes(), app.contentResolver.openInputStream(view.data!!)!!.readBytes())
    }
}
