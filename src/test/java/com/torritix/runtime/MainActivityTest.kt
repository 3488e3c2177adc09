package com.torritix.runtime

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentUris
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller by lazy { launch() }
    private val activity get() = controller.get()
    private val bridge get() = activity.bridge
    private val web get() = activity.web

    private fun started() = shadowOf(activity).nextStartedActivity
    private fun js() = shadowOf(web).lastEvaluatedJavascript

    /** Android answers the pending permission request, granting [granted]. */
    private fun answer(vararg granted: String) {
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(app).grantPermissions(*granted)
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) {
                if (names[it] in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
    }

    @Test
    fun startsOnTheBundledPageWithItsBridge() {
        val url = "https://appassets.androidplatform.net/assets/www/index.html"
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertEquals(MainActivity.Bridge::class.java, shadowOf(web).getJavascriptInterface("EliteBridge").javaClass)
        val page = shadowOf(web).webViewClient.shouldInterceptRequest(web, request(url))
        assertArrayEquals(File("src/main/assets/www/index.html").readBytes(), page!!.data.readBytes())
    }

    @Test
    fun linksStayInsideOrOpenOutside() {
        fun open(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url))
        assertFalse(open("https://appassets.androidplatform.net/assets/www/b.html"))
        assertFalse(open("http://192.168.4.1/setup"))
        assertNull(started())
        assertTrue(open("mailto:a@b.test"))
        assertEquals(Intent.ACTION_VIEW, started().action)
        shadowOf(web).downloadListener.onDownloadStart("https://x.test/f.zip", "", "", "", 0)
        assertEquals("https://x.test/f.zip", started().dataString)
        assertTrue(open("intent://scan/#Intent;scheme=zxing;component=com.other/.Inner;end"))
        val parsed = started()
        assertTrue(parsed.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(parsed.component); assertNull(parsed.selector)
        shadowOf(app).checkActivities(true)
        val fallback = "https://x.test/app"
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(fallback)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "b.test"; name = "b.test.B" } })
        assertTrue(open("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=${Uri.encode(fallback)};end"))
        assertEquals(fallback, started().dataString)
        open("intent://scan/#Intent;scheme=zxing;end")
        assertEquals("لا يوجد تطبيق يفتح هذا الرابط", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun devicePageLoadsWithoutTheBridgeOrMedia() {
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("http://192.168.4.1/setup")))
        assertNull(shadowOf(web).getJavascriptInterface("EliteBridge"))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = Asked(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), "http://192.168.4.1/")
        shadowOf(web).webChromeClient.onPermissionRequest(camera)
        assertTrue(camera.denied)
        shadowOf(web).webViewClient.onPageStarted(web, "https://appassets.androidplatform.net/assets/www/index.html", null)
        assertEquals(MainActivity.Bridge::class.java, bridge.javaClass)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun backGoesBackInThePageThenLeaves() {
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun routeIsTakenOnceAndNewOnesReachThePage() {
        val started = launch("today")
        assertEquals("today", started.get().bridge.launchRoute())
        assertEquals("", started.get().bridge.launchRoute())
        started.newIntent(Intent().putExtra("elite.route", "a\"b\\c\nd"))
        assertEquals("""window.onEliteRoute && window.onEliteRoute("a\"b\\c\nd")""",
            shadowOf(started.get().web).lastEvaluatedJavascript)
    }

    @Test
    fun pauseAndResumeAreTold() {
        controller.pause()
        assertEquals("window.onElitePause && window.onElitePause()", js())
        controller.resume()
        assertEquals("window.onEliteResume && window.onEliteResume()", js())
    }

    private class Asked(private val wanted: Array<String>, private val from: String = "https://appassets.androidplatform.net/") :
        PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun pageGetsOnlyTheMediaThatAndroidAllowed() {
        val both = Asked(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        shadowOf(web).webChromeClient.onPermissionRequest(both)
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answer(Manifest.permission.CAMERA)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), both.granted)
        for (resources in listOf(arrayOf(), arrayOf(PermissionRequest.RESOURCE_MIDI_SYSEX))) {
            val asked = Asked(resources)
            shadowOf(web).webChromeClient.onPermissionRequest(asked)
            assertTrue(asked.denied)
        }
    }

    private class Params(val accept: String, val multiple: Boolean = false, val capture: Boolean = false) :
        FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept)
    }

    @Test
    fun fileChooserHandsThePagePickedOrCapturedFiles() {
        var got: List<Uri>? = null
        fun choose(params: Params, answerCamera: Boolean = false, result: Int = Activity.RESULT_OK, data: Intent? = null): Intent {
            shadowOf(web).webChromeClient.onShowFileChooser(web, { got = it?.toList() }, params)
            if (answerCamera) answer(Manifest.permission.CAMERA)
            val launched = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(launched, result, data)
            return launched
        }
        val chooser = choose(Params("image/*"), answerCamera = true)
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        assertEquals(listOf(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)), got)
        assertTrue(got!!.single().toString().startsWith("content://com.torritix.runtime.fileprovider/captures/"))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, choose(Params("image/*", capture = true), result = Activity.RESULT_CANCELED).action)
        assertNull(got)
        val a = Uri.parse("content://x.test/a"); val b = Uri.parse("content://x.test/b")
        val several = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        val pdf = choose(Params("application/pdf", multiple = true), data = several)
        assertEquals(0, pdf.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.size)
        assertTrue(pdf.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertEquals(listOf(a, b), got)
        choose(Params("application/pdf"), data = Intent().setData(a))
        assertEquals(listOf(a), got)
    }

    @Test
    fun saveFileWritesToDownloads() {
        assertTrue(bridge.saveFile("a.txt", "data:text/plain;base64,SGk=", "text/plain"))
        val saved = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1)
        assertEquals("Hi", activity.contentResolver.openInputStream(saved)!!.reader().readText())
        @Suppress("DEPRECATION")
        val inserted = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        assertEquals("a.txt", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("حُفظ في التنزيلات: a.txt", ShadowToast.getTextOfLatestToast())
        assertFalse(bridge.saveFile("b.txt", "A", "text/plain"))
    }

    @Test
    fun shareSendsTheFileOrTheText() {
        bridge.shareFile("a.txt", "SGk=", "text/plain")
        val send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.torritix.runtime.fileprovider/share/a.txt", uri.toString())
        assertEquals("Hi", activity.contentResolver.openInputStream(uri)!!.reader().readText())
        bridge.shareText("hello")
        assertEquals("hello", started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT))
        bridge.shareFile("../x", "SGk=", "text/plain")
        assertNull(started())
        assertFalse(File(activity.cacheDir, "x").exists())
    }

    @Test
    fun notificationPermissionIsAskedAndTold() {
        assertFalse(bridge.canNotify())
        bridge.requestNotify()
        answer()
        assertEquals("window.onEliteNotifyPermission && window.onEliteNotifyPermission(false)", js())
        bridge.requestNotify()
        answer(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("window.onEliteNotifyPermission && window.onEliteNotifyPermission(true)", js())
        assertTrue(bridge.canNotify())
    }

    @Test
    fun openSettingsStartsTheNamedScreen() {
        val screens = listOf("battery", "exact", "notifications", "other").map { bridge.openSettings(it); started() }
        assertEquals(listOf(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS), screens.map { it.action })
        assertEquals("package:com.torritix.runtime", screens[1].dataString)
        assertEquals("com.torritix.runtime", screens[2].getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun secureIsSetNowAndAtTheNextStart() {
        fun secure(a: Activity) = (a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
        bridge.setSecure(true)
        assertTrue(secure(activity))
        assertTrue(secure(launch().get()))
        bridge.setSecure(false)
        assertFalse(secure(activity))
    }

    @Test
    fun bridgeVersionIs3() = assertEquals(3, bridge.bridgeVersion())
}
