package com.torritix.runtime

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.webkit.WebViewAssetLoader
import org.json.JSONObject
import java.io.File

class MainActivity : ComponentActivity() {

    /**
     * Preferences file that holds the "secure" flag: onCreate reads it and setSecure writes it.
     */
    companion object { private const val SHELL_PREFS = "elite_shell" }

    private lateinit var web: WebView
    /**
     * The WebView's pending chooser callback. At most one is held: openChooser answers an older
     * one with null before replacing it, and filePicker clears it before delivering.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * FileProvider URI of the temporary capture file. It is used as the result only when the
     * picker returns no data, and it is reset after every picker result.
     */
    private var cameraUri: Uri? = null
    /**
     * A single slot. A second withPerms call made while a dialog is open replaces the earlier
     * block, so only the latest one runs.
     */
    private var afterPerms: (() -> Unit)? = null
    // مسار التذكير الذي فُتح به التطبيق (يُسلَّم إلى الواجهة عبر EliteBridge.launchRoute())
    private var pendingRoute: String? = null
    // Whether EliteBridge is attached: only the app's own pages get it, never the device page.
    private var bridged = true

    /**
     * The permission result map is ignored: the continuation runs whether or not anything was
     * granted, so each block checks granted() again itself.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { afterPerms?.invoke(); afterPerms = null }

    /**
     * Turns the picker's activity result into the Uri array the WebView expects. Null tells the
     * WebView the chooser ended with nothing picked.
     */
    private val filePicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val cb = fileCallback; fileCallback = null
        // Any result code other than RESULT_OK (for example, the user cancelling) yields null even
        // if a capture file was prepared.
        val data = res.data
        val uris: Array<Uri>? =
            if (res.resultCode != Activity.RESULT_OK) null
            else when {
                // Multi-select results arrive as clipData, so clipData is checked before the
                // single data Uri. The camera file is the last resort, because
                // ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT writes to that Uri.
                data?.clipData != null -> {
                    val c = data.clipData!!
                    Array(c.itemCount) { c.getItemAt(it).uri }
                }
                data?.data != null -> arrayOf(data.data!!)
                else -> cameraUri?.let { arrayOf(it) }
            }
        // Cleared even when a gallery item was chosen, so a later result cannot pick up a stale
        // capture file.
        cameraUri = null
        cb?.onReceiveValue(uris)
    }

    // ---------------- أذونات ----------------
    private fun granted(p: String) =
        checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    /**
     * Runs block at once when every permission is already held. Otherwise it asks only for the
     * missing ones and defers block until the dialog returns.
     */
    private fun withPerms(perms: Array<String>, block: () -> Unit) {
        val missing = perms.filter { !granted(it) }.toTypedArray()
        if (missing.isEmpty()) { block(); return }
        afterPerms = block
        permLauncher.launch(missing)
    }

    // ---------------- دورة الحياة ----------------
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // منع التصوير اختياري يُفعّل من الإعدادات فقط (الافتراضي مغلق)
        if (getSharedPreferences(SHELL_PREFS, MODE_PRIVATE).getBoolean("secure", false)) {
            // Set before any content is shown, so the first frame already follows the saved
            // choice.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        // عنوان موحّد (https://appassets.androidplatform.net/...) يُحسم داخلياً:
        //  /assets/  → الأصول المُضمَّنة في التطبيق
        //  /ota/     → نسخة الواجهة المحفوظة من قناة OTA
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/ota/", WebViewAssetLoader.InternalStoragePathHandler(this, Updater.otaDir(this)))
            .build()

        // The WebView is built in code and made the whole content view; later lifecycle calls
        // reach it only after this point, hence the isInitialized guards.
        web = WebView(this).apply {
            setContentView(this)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                // تشغيل الوسائط بلا لمس المستخدم
                mediaPlaybackRequiresUserGesture = false
                allowFileAccess = false           // لا يقرأ نظام الملفات مباشرة
                allowContentAccess = true
                javaScriptCanOpenWindowsAutomatically = true
                setSupportMultipleWindows(false)
                useWideViewPort = true
                loadWithOverviewMode = true
                textZoom = 100                    // لا تضخيم تلقائي
            }
            // Attached before the first load, matching bridged = true.
            addJavascriptInterface(Bridge(), "EliteBridge")
            webViewClient = object : WebViewClient() {
                // Every request is offered to the loader, which returns null for paths it does not
                // handle, so the WebView fetches those normally.
                override fun shouldInterceptRequest(
                    view: WebView, request: WebResourceRequest
                ): WebResourceResponse? = loader.shouldInterceptRequest(request.url)

                // Returning true stops the WebView from loading the URL itself.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    handleUrl(request.url)

                // Back on an app page after the device page: the bridge is attached again, and the
                // page reloaded so that it sees it.
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    // Checked at page start, so an app page loaded after leaving the device page
                    // gets the bridge back. The reload makes the page see the newly added
                    // interface.
                    if (!bridged && Uri.parse(url).host == "appassets.androidplatform.net") {
                        view.addJavascriptInterface(Bridge(), "EliteBridge"); bridged = true; view.reload()
                    }
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    // Runs on the UI thread because the permission flow may launch the system
                    // dialog.
                    runOnUiThread { grantWebPermission(request) }
                }
                override fun onShowFileChooser(
                    webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                    params: FileChooserParams
                ): Boolean {
                    // Returning true makes this activity responsible for answering
                    // filePathCallback, which openChooser or filePicker does.
                    openChooser(filePathCallback, params); return true
                }
            }
            // روابط التنزيل تُعامل كروابط خارجية
            setDownloadListener { url, _, _, _, _ -> handleUrl(Uri.parse(url)) }
        }

        // زر الرجوع العتادي يلاحق خطوات الصفحة
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Walks back through the WebView's history; with none left, the activity closes.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // Only the launching intent is read here. onNewIntent handles later intents, and
        // launchRoute hands the value to the page.
        pendingRoute = intent?.getStringExtra("elite.route")
        web.loadUrl(Updater.startUrl(this))
    }

    // عند وصول intent جديد لتطبيق يعمل أصلاً:
    // خزّن المسار الجديد وأبلغ الواجهة فوراً عبر الجسر بدل إعادة إنشاء النشاط
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without the route extra are ignored and leave any earlier pendingRoute
        // untouched.
        val route = intent.getStringExtra("elite.route") ?: return
        // Kept as well, so launchRoute can still return it when the page has no onEliteRoute
        // handler.
        pendingRoute = route
        // The route is quoted by jsString, so a value such as a"b arrives as the literal "a\"b"
        // and cannot end the string early. If no handler exists, the && guard makes the call do
        // nothing.
        val js = "window.onEliteRoute && window.onEliteRoute(" + jsString(route) + ")"
        runOnUiThread {
            web.evaluateJavascript(js, null)
        }
    }

    // نص JS مقتبس بين علامتي تنصيص مع تهريب المحارف الخاصة
    private fun jsString(s: String): String {
        // Wraps the text in double quotes and escapes only newline, carriage return, quote and
        // backslash. For example, x\y becomes "x\\y".
        val sb = StringBuilder("\"")
        for (c in s) {
            when (c) {
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                else -> sb.append(c)
            }
        }
        return sb.append('"').toString()
    }

    override fun onResume() {
        super.onResume()
        // إبلاغ الواجهة بالعودة إلى التطبيق
        if (::web.isInitialized)
            // Skipped if the activity resumes before onCreate has built the WebView.
            web.evaluateJavascript("window.onEliteResume && window.onEliteResume()", null)
    }

    override fun onPause() {
        if (::web.isInitialized)
            // The page is told before super.onPause, while the activity is still in its resumed
            // state.
            web.evaluateJavascript("window.onElitePause && window.onElitePause()", null)
        super.onPause()
    }

    // ---------------- إشعارات ----------------
    private fun notifyAllowed(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS)

    // ---------------- روابط خارجية ----------------
    fun handleUrl(uri: Uri): Boolean {
        // لا نعترض تنقّل الداخل
        if (uri.host == "appassets.androidplatform.net") return false
        // عنوان AP المحلي يُترك للـ WebView، بلا الجسر: يُنزع قبل أن تُحمَّل صفحة الجهاز
        if (uri.host == "192.168.4.1") { web.removeJavascriptInterface("EliteBridge"); bridged = false; return false }
        // Schemes are compared in lower case. A URI with no scheme falls through to ACTION_VIEW
        // below.
        when (uri.scheme?.lowercase()) {
            "intent" -> {
                // An intent: URI that fails to parse is consumed (true), so the WebView does not
                // try to load it either.
                val parsed = runCatching { Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME) }
                    .getOrNull() ?: return true
                // Adding BROWSABLE and clearing component and selector means the intent resolves
                // only through activities that accept browsable links, not a component the page
                // names.
                parsed.addCategory(Intent.CATEGORY_BROWSABLE)
                parsed.component = null
                parsed.selector = null
                // If nothing handles it, the link's browser_fallback_url is opened instead. A
                // toast appears only when there is no fallback extra.
                try { startActivity(parsed) } catch (_: ActivityNotFoundException) {
                    parsed.getStringExtra("browser_fallback_url")?.let {
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                    } ?: toast("لا يوجد تطبيق يفتح هذا الرابط")
                }
                return true
            }
            "blob", "data", "about", "javascript" -> return false
        }
        // Any scheme not matched above, including http and https on outside hosts, goes to another
        // app. The WebView stays on its current page.
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try { startActivity(intent) }
        catch (_: ActivityNotFoundException) { toast("لا يوجد تطبيق يفتح هذا الرابط") }
        return true
    }

    // ---------------- صلاحيات الويب (كاميرا/ميكروفون) ----------------
    private fun grantWebPermission(req: PermissionRequest) {
        // Only the app's own pages get the camera or microphone; the device page is denied.
        if (req.origin.host != "appassets.androidplatform.net") { req.deny(); return }
        // Only camera and microphone capture are mapped. Any other requested resource has no
        // Android permission here.
        val map = mapOf(
            PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA,
            PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO,
        )
        // Example: a request for video and audio becomes [CAMERA, RECORD_AUDIO]; distinct() keeps
        // each permission once.
        val droid = req.resources.mapNotNull { map[it] }.distinct().toTypedArray()
        // A request naming none of the mapped resources is denied outright.
        if (droid.isEmpty()) { req.deny(); return }
        withPerms(droid) {
            // After the dialog, only the resources whose permission is now held are granted. With
            // camera allowed and microphone refused, only VIDEO_CAPTURE is granted.
            val ok = req.resources.filter { map[it]?.let(::granted) == true }.toTypedArray()
            if (ok.isEmpty()) req.deny() else req.grant(ok)
        }
    }

    // ---------------- منتقي الملفات / الكاميرا ----------------
    private fun openChooser(cb: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams) {
        // The WebView allows one chooser at a time; an unanswered earlier callback is closed with
        // null first.
        fileCallback?.onReceiveValue(null)
        fileCallback = cb
        // An empty acceptTypes joins to "", which counts as wanting images, so a plain file input
        // also offers the camera.
        val accepts = params.acceptTypes.joinToString(",").lowercase()
        val wantsImage = accepts.isBlank() || accepts.contains("image") || accepts.contains("*/*")

        // Camera permission is asked even for non-image inputs. The block runs either way, and
        // without the permission the chooser simply offers no camera option.
        withPerms(arrayOf(Manifest.permission.CAMERA)) {
            val pick = params.createIntent()
            if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
                pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            val extras = mutableListOf<Intent>()
            if (wantsImage && granted(Manifest.permission.CAMERA)) {
                // Each chooser with the camera option creates a new temporary file under
                // cache/captures.
                val dir = File(cacheDir, "captures").apply { mkdirs() }
                val f = File.createTempFile("cap_", ".jpg", dir)
                cameraUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
                extras.add(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
            // الكاميرا المباشرة في حقول "التقاط" — نافذة الاختيار للمعرض
            val launch = if (params.isCaptureEnabled && extras.isNotEmpty()) extras.first()
                else Intent.createChooser(pick, null)
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toTypedArray())
            // If no activity can take the intent, the callback is answered with null so the page
            // is not left waiting.
            try { filePicker.launch(launch) }
            catch (_: ActivityNotFoundException) { fileCallback?.onReceiveValue(null); fileCallback = null }
        }
    }

    // ---------------- مشاركة ----------------
    private fun shareBytes(name: String, bytes: ByteArray, mime: String) {
        // Writes the bytes to cache/share and sends them through the system share sheet as a
        // read-only FileProvider URI.
        val dir = File(cacheDir, "share").apply { mkdirs() }
        val f = File(dir, name)
        // Rejects names that resolve outside the share folder, such as "../x", by throwing
        // IllegalArgumentException. Both callers catch it.
        require(f.canonicalPath.startsWith(dir.canonicalPath + File.separator)) { "invalid file name" }
        // A file with the same name is overwritten.
        f.writeBytes(bytes)
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
        val send = Intent(Intent.ACTION_SEND).setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Bridge calls arrive off the UI thread, so the chooser is started through runOnUiThread.
        runOnUiThread { startActivity(Intent.createChooser(send, null)) }
    }

    private fun decode(b64: String): ByteArray {
        // Strips a data-URL prefix such as "data:text/plain;base64,". Text without the marker is
        // passed through whole, since substringAfter returns the full string when the delimiter is
        // missing.
        val clean = b64.substringAfter("base64,")
        return Base64.decode(clean, Base64.DEFAULT)
    }

    /**
     * The JSONObject's string form is a JSON object literal, so it is passed to the handler as a
     * JavaScript object.
     */
    private fun emitUpdate(o: JSONObject) = runOnUiThread {
        if (::web.isInitialized)
            web.evaluateJavascript("window.onEliteUpdate && window.onEliteUpdate($o)", null)
    }
    /**
     * Falls back to the exception's class name when it has no message.
     */
    private fun updateError(e: Throwable) =
        JSONObject().put("stage", "error").put("error", e.message ?: e.javaClass.simpleName)
    /** يُشغّل مهمة تحديث في خيط خلفي ويُبلِّغ الواجهة بالنتيجة (الخطأ يُبلَّغ، لا يُبتَلع). */
    private fun updateTask(block: () -> JSONObject) = Thread {
        // Any exception from block is turned into an error-stage object, so the page always gets
        // one update event per task.
        emitUpdate(runCatching(block).getOrElse { updateError(it) })
    }.start()

    private fun toast(s: String) = runOnUiThread {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    }

    // ---------------- الجسر ----------------
    // لا توجد دالة تُعيد ملفاً أو تُظهر نصه — مسار الاستلام الوحيد هو التصدير.
    inner class Bridge {

        /**
         * Returns false on any failure, including a null insert or output stream caught through
         * the !! throws.
         */
        @JavascriptInterface
        fun saveFile(name: String, base64: String, mime: String): Boolean = try {
            val bytes = decode(base64)
            // Before Android 10 this returns true once the share sheet is launched, not once a
            // file has been stored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // مجلد التنزيلات المركزي غير متاح قبل 10 — نمرّر عبر منتقي المشاركة
                shareBytes(name, bytes, mime)
            } else {
                val cv = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                }
                // Inserting into MediaStore.Downloads needs no storage permission from Android 10
                // on.
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)!!
                contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
                toast("حُفظ في التنزيلات: $name")
            }
            true
        } catch (_: Throwable) { false }

        @JavascriptInterface
        fun shareFile(name: String, base64: String, mime: String) {
            // Failures here are dropped and nothing is reported to the page.
            runCatching { shareBytes(name, decode(base64), mime) }
        }

        @JavascriptInterface
        fun shareText(text: String) {
            runOnUiThread {
                startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
            }
        }

        @JavascriptInterface
        fun canNotify(): Boolean = notifyAllowed()

        @JavascriptInterface
        fun requestNotify() = runOnUiThread {
            // Answers true at once when already allowed, which is always the case below Android
            // 13.
            if (notifyAllowed()) {
                web.evaluateJavascript("window.onEliteNotifyPermission && window.onEliteNotifyPermission(true)", null)
            } else {
                // Reports the state after the dialog, so a refusal reaches the page as false.
                withPerms(arrayOf(Manifest.permission.POST_NOTIFICATIONS)) {
                    val ok = notifyAllowed()
                    web.evaluateJavascript("window.onEliteNotifyPermission && window.onEliteNotifyPermission($ok)", null)
                }
            }
        }

        @JavascriptInterface
        fun scheduleReminder(id: Int, hour: Int, minute: Int, days: Int, title: String, text: String): Boolean =
            Reminders.scheduleRepeating(this@MainActivity, id, hour, minute, days, title, text)

        @JavascriptInterface
        fun scheduleAt(id: Int, at: Double, title: String, text: String): Boolean =
            Reminders.scheduleOnce(this@MainActivity, id, at.toLong(), title, text)

        @JavascriptInterface
        fun cancelReminder(id: Int) = Reminders.cancel(this@MainActivity, id)

        @JavascriptInterface
        fun cancelAllReminders() = Reminders.cancelAll(this@MainActivity)

        @JavascriptInterface
        fun listReminders(): String = Reminders.list(this@MainActivity)

        @JavascriptInterface
        fun notifyNow(title: String, text: String) =
            Reminders.show(this@MainActivity, 9999, title, text, "p2", "settings", System.currentTimeMillis())

        /** جدولة التذكيرات من وصف JSON */
        @JavascriptInterface
        fun schedule(json: String): Boolean = Reminders.scheduleJson(this@MainActivity, json)

        /** ضبط ملفات التنبيه من وصف JSON */
        @JavascriptInterface
        fun setProfiles(json: String): Boolean = Reminders.setProfiles(this@MainActivity, json)

        /** يسحب الإجراءات المعلّقة من الإشعارات */
        @JavascriptInterface
        fun takeActions(): String = Reminders.takeActions(this@MainActivity)

        /** إشعار تجريبي فوري للأولوية (إعدادات → اختبار) */
        @JavascriptInterface
        fun notifyTest(prio: String, title: String, text: String) {
            // Maps the priority to an id offset: "p2" gives 2, so the notification id is 9992. Any
            // unknown value uses 4, giving 9994.
            val nid = when (prio) { "p1" -> 1; "p2" -> 2; "p3" -> 3; else -> 4 }
            Reminders.show(this@MainActivity, 9990 + nid, title, text, prio, "settings",
                System.currentTimeMillis())
        }

        /** معاينة النغمة المختارة (إعدادات → زر استماع) */
        @JavascriptInterface
        fun previewSound(name: String) = Reminders.previewSound(this@MainActivity, name)

        /** إيقاف صوت المعاينة */
        @JavascriptInterface
        fun stopSound() = Reminders.stopSound()

        @JavascriptInterface
        fun vibrate(name: String) = Reminders.vibrateNow(this@MainActivity, name)

        @JavascriptInterface
        fun canExact(): Boolean = Reminders.canExact(this@MainActivity)

        @JavascriptInterface
        fun openSettings(which: String) = runOnUiThread {
            val pkg = Uri.parse("package:$packageName")
            var settings: Intent? = null
            // An unknown "which", or an SDK too old for the requested screen, leaves settings
            // null. For example, "exact" on Android 11 opens the app details page.
            when (which) {
                "battery" -> settings = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                "exact" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    settings = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg)
                "notifications" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    settings = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            }
            // The app details page is the default target.
            if (settings == null) settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)
            // إن تعذّر فتح الصفحة المطلوبة → تفصيل التطبيق بدل ابتلاع النقرة صامتاً
            val ok = try { startActivity(settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true }
                catch (_: Exception) { false }
            // Runs only when the first launch threw; a failure here too is ignored.
            if (!ok) runCatching {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        /** يحفظ إعداد منع التصوير ويطبّقه فوراً */
        @JavascriptInterface
        fun setSecure(on: Boolean) {
            // The preference is written asynchronously, while the window flag changes at once on
            // the UI thread.
            getSharedPreferences(SHELL_PREFS, MODE_PRIVATE).edit().putBoolean("secure", on).apply()
            runOnUiThread {
                if (on) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }

        // ---- قناة OTA ----
        @JavascriptInterface
        fun updateInfo(): String = Updater.info(this@MainActivity).toString()

        @JavascriptInterface
        fun bootOk() = Updater.bootOk(this@MainActivity)

        /**
         * Runs on a background thread; the result reaches the page later through onEliteUpdate,
         * not as a return value.
         */
        @JavascriptInterface
        fun checkUpdate() = updateTask { Updater.check(this@MainActivity) }

        @JavascriptInterface
        fun fetchUpdate() = updateTask { Updater.fetchHtml(this@MainActivity) }

        /**
         * Reloads from whatever start URL Updater now gives, so a fetched interface takes effect
         * without restarting the activity.
         */
        @JavascriptInterface
        fun applyUpdate() = runOnUiThread { web.loadUrl(Updater.startUrl(this@MainActivity)) }

        @JavascriptInterface
        fun installUpdate() {
            // The download runs on a new thread and emits apk-progress events. Installation then
            // runs on the UI thread. An install exception is reported only as the stage "error",
            // without a message.
            Thread {
                try {
                    val f = Updater.downloadApk(this@MainActivity) { pct ->
                        emitUpdate(JSONObject().put("stage", "apk-progress").put("pct", pct))
                    }
                    runOnUiThread {
                        val status = runCatching { Updater.install(this@MainActivity, f) }.getOrDefault("error")
                        emitUpdate(JSONObject().put("stage", status))
                    }
                } catch (e: Throwable) { emitUpdate(updateError(e)) }
            }.start()
        }

        /** مسار التذكير الذي فُتح به التطبيق عند اللمس (يُستهلك مرّة واحدة). */
        @JavascriptInterface
        fun launchRoute(): String {
            // Returns "" when there is no route and clears the value, so a second call returns "".
            val r = pendingRoute ?: ""
            pendingRoute = null
            return r
        }

        /** إصدار عقد الجسر */
        @JavascriptInterface fun bridgeVersion(): Int = 3
    }
}
