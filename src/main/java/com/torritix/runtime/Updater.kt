/*
 * Picks the page the WebView starts on (a downloaded index.html or the bundled asset), fetches
 * update metadata, downloads hash-checked HTML, and downloads and hands off a new APK. All methods
 * share one preferences file through the keys meta, ota, fails, running and checked. check must
 * succeed first, because fetchHtml and downloadApk read the metadata it stores. fetchHtml records
 * the cached version, and startUrl serves that copy and counts each launch in fails until bootOk
 * resets it.
 */
package com.torritix.runtime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.security.MessageDigest

/**
 * Auto-update: HTML hot-swap of index.html (kept under the app's files
 * directory) and download/install of a new APK.
 * The update source is described by the bundled elite-update.json.
 */
object Updater {
    private const val PREFS = "elite_update"

    // Both on the same origin.
    const val ASSET_URL = "https://appassets.androidplatform.net/assets/www/index.html"
    /**
     * Same host as ASSET_URL. startUrl returns it only when the cached file under OTA_DIR exists
     * and is newer than the APK.
     */
    const val OTA_URL = "https://appassets.androidplatform.net/ota/index.html"
    const val OTA_DIR = "ota"
    private const val HOST = "https://appassets.androidplatform.net"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** elite-update.json bundled in assets. Null if absent or undecodable. */
    fun config(ctx: Context): JSONObject? = try {
        // Any exception, such as a missing asset or invalid JSON, yields null. check and info
        // treat null as not configured.
        JSONObject(ctx.assets.open("elite-update.json").use { String(it.readBytes(), Charsets.UTF_8) })
    } catch (_: Exception) { null }

    fun apkVersion(ctx: Context): String = try {
        // Falls back to "0" when versionName is null or the lookup throws, so any cached version
        // with a positive part counts as newer.
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "0"
    } catch (_: Exception) { "0" }

    /** Numeric part-wise compare: a > b */
    fun newer(a: String?, b: String?): Boolean {
        // A null string becomes empty and non-numeric parts count as 0, so "1.2.x" becomes [1, 2,
        // 0].
        fun parts(s: String?) = (s ?: "").split('.').map { it.toIntOrNull() ?: 0 }
        val x = parts(a); val y = parts(b)
        val n = maxOf(x.size, y.size)
        for (i in 0 until n) {
            // The shorter list is padded with zeros, so "1.2" versus "1.2.0" returns false. "1.10"
            // versus "1.9" returns true because 10 > 9.
            val p = x.getOrElse(i) { 0 }; val q = y.getOrElse(i) { 0 }
            if (p != q) return p > q
        }
        return false
    }

    fun otaDir(ctx: Context): File = File(ctx.filesDir, OTA_DIR).apply { mkdirs() }
    private fun otaFile(ctx: Context) = File(otaDir(ctx), "index.html")

    /**
     * Decide what to start the WebView on.
     * - cached OTA newer than this APK -> serve it (bounded by the boot-loop guard).
     * - cached OTA missing or not newer than this APK -> delete it and clear its state.
     * - otherwise -> bundled asset.
     */
    fun startUrl(ctx: Context): String {
        val p = prefs(ctx)
        val cached = p.getString("ota", null)
        val apk = apkVersion(ctx)
        val ota = otaFile(ctx)

        // When this test fails but a version is recorded, the else branch deletes the stale copy,
        // for example after an APK update to the same or a higher version.
        if (cached != null && ota.exists() && newer(cached, apk)) {
            val fails = p.getInt("fails", 0)
            // Each OTA launch bumps fails before the page runs, and bootOk resets it. After two
            // launches without bootOk, fails is 2, so the third launch uses the bundled asset
            // until bootOk or fetchHtml resets the count.
            if (fails < 2) {
                p.edit().putInt("fails", fails + 1).putString("running", cached).apply()
                return OTA_URL
            }
            // boot-loop guard tripped: fall back to the bundled asset
        } else if (cached != null) {
            ota.delete()
            p.edit().remove("ota").remove("fails").apply()
        }
        // running is set to the APK version, which check then compares against latest.
        p.edit().putString("running", apk).apply()
        return ASSET_URL
    }

    /** index.html reported stable -> clear the boot-loop guard. */
    fun bootOk(ctx: Context) { prefs(ctx).edit().putInt("fails", 0).apply() }

    /**
     * Snapshot of config and stored state. running defaults to the APK version when never set.
     */
    fun info(ctx: Context): JSONObject {
        val c = config(ctx); val p = prefs(ctx); val apk = apkVersion(ctx)
        return JSONObject()
            .put("configured", c != null)
            .put("apk", apk)
            .put("shell", c?.optString("shell") ?: "")
            .put("ota", p.getString("ota", "") ?: "")
            .put("running", p.getString("running", apk) ?: apk)
            .put("fails", p.getInt("fails", 0))
            .put("checked", p.getLong("checked", 0))
    }

    // ── network (HttpURLConnection) ─────────────────────────────

    private fun get(url: String, onProgress: ((Int) -> Unit)? = null): ByteArray {
        var current = java.net.URL(url)
        var redirects = 0
        while (true) {
            val conn = (current.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 30000; instanceFollowRedirects = false
                setRequestProperty("Cache-Control", "no-cache")
            }
            val code = conn.responseCode
            // Redirects are followed by hand, at most three. A fourth 3xx falls to the else branch
            // and fails as non-200. Relative Location values resolve against the current URL.
            if (code in 300..399 && redirects < 3) {
                val loc = conn.getHeaderField("Location")
                conn.disconnect()
                if (loc == null) throw Exception("HTTP $code")
                current = java.net.URL(current, loc)
                redirects++
            } else {
                if (code != 200) { conn.disconnect(); throw Exception("HTTP $code") }
                val total = conn.contentLength
                // The buffer is presized to Content-Length when known, else 64 KiB. With an
                // unknown length (-1), no progress is reported.
                val out = ByteArrayOutputStream(if (total > 0) total else 1 shl 16)
                val buf = ByteArray(16384)
                var done = 0; var lastPct = -1
                conn.inputStream.use { input ->
                    while (true) {
                        // A read of 0 bytes is treated like end of stream.
                        val n = input.read(buf); if (n <= 0) break
                        out.write(buf, 0, n); done += n
                        if (onProgress != null && total > 0) {
                            // Multiplying as Long avoids Int overflow. For example, 5 MB done of
                            // 20 MB gives 25. The callback fires only when the percentage changes.
                            val pct = ((done.toLong() * 100) / total).toInt()
                            if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                        }
                    }
                }
                conn.disconnect()
                return out.toByteArray()
            }
        }
    }

    /**
     * Lowercase two-digit hex. fetchHtml compares it to the metadata sha by exact string equality.
     */
    private fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Fetch update metadata, store it and compare versions. */
    fun check(ctx: Context): JSONObject {
        // A missing config returns an error object, but network and JSON failures throw to the
        // caller.
        val c = config(ctx) ?: return JSONObject().put("stage", "checked").put("error", "not-configured")
        // Appends the channel parameter with & when the URL already has a query string, else with
        // ?.
        val metaUrl = c.getString("url") + (if (c.getString("url").contains('?')) "&" else "?") +
            "channel=" + Uri.encode(c.getString("channel"))
        val meta = JSONObject(String(get(metaUrl), Charsets.UTF_8))

        val p = prefs(ctx)
        // Stored metadata is what fetchHtml and downloadApk read. They throw "no-meta" until a
        // check has succeeded.
        p.edit().putString("meta", meta.toString()).putLong("checked", System.currentTimeMillis()).apply()

        val latest = meta.optString("version")
        val apk = apkVersion(ctx)
        val running = p.getString("running", apk) ?: apk
        val shellOk = meta.optString("shell") == c.optString("shell")
        val cached = p.getString("ota", null)
        val ready = cached != null && cached == latest &&
            newer(latest, running) && otaFile(ctx).exists()
        // For example, with running 1.2, latest 1.3, a matching shell and nothing cached, html is
        // true and apk is false. ready means the latest HTML is already downloaded and newer than
        // what runs.
        return JSONObject()
            .put("stage", "checked").put("latest", latest).put("running", running)
            .put("ready", ready)
            .put("html", shellOk && newer(latest, running) && !ready) // hot-swappable
            .put("apk", !shellOk && newer(latest, apk))              // needs a new APK
    }

    /** Download the html, sha256-verified BEFORE write. Does NOT reload. */
    fun fetchHtml(ctx: Context): JSONObject {
        val meta = JSONObject(prefs(ctx).getString("meta", null) ?: throw Exception("no-meta"))
        val latest = meta.getString("version")
        val htmlUrl = meta.getString("html")
        val bytes = get(htmlUrl)
        val sha = meta.optString("sha")
        // An empty or absent sha skips the hash check.
        if (sha.isNotEmpty() && sha256(bytes) != sha) throw Exception("sha")
        val text = String(bytes, Charsets.UTF_8)
        // Sanity check: the download must be a complete page of the expected
        // version before it replaces the current copy.
        if (!text.contains("var APP_VERSION = '$latest'") || !text.contains("</html>")) {
            throw Exception("content")
        }
        // Writing to a temp file and then renaming keeps a partial download from ever sitting at
        // the path startUrl checks. The target is deleted first so the rename does not depend on
        // replacing an existing file.
        val tmp = File(otaDir(ctx), "index.html.tmp")
        tmp.writeBytes(bytes)
        val dest = File(otaDir(ctx), "index.html")
        if (dest.exists()) dest.delete()
        if (!tmp.renameTo(dest)) throw Exception("write")
        // Resetting fails gives the new version a fresh set of launch attempts under the boot-loop
        // guard.
        prefs(ctx).edit().putString("ota", latest).putInt("fails", 0).apply()
        return JSONObject().put("stage", "html-ready").put("ota", latest)
    }

    // ── native shell update ──

    /** Download the installer named in the stored metadata. Does not install it. */
    fun downloadApk(ctx: Context, progress: (Int) -> Unit): File {
        val meta = JSONObject(prefs(ctx).getString("meta", null) ?: throw Exception("no-meta"))
        val url = meta.getString("apk")
        val bytes = get(url, progress)
        // The whole APK is held in memory by get, then written to one cache path that each
        // download overwrites.
        val dir = File(ctx.cacheDir, "update").apply { mkdirs() }
        val f = File(dir, "update.apk")
        f.writeBytes(bytes)
        return f
    }

    fun install(act: Activity, f: File): String {
        // On API 26+, without the install permission this only opens the settings screen and
        // returns. The caller must call again once the user grants it. Errors opening settings are
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.packageManager.canRequestPackageInstalls()) {
            try {
                act.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${act.packageName}"))
                )
            } catch (_: Throwable) {}
            return "need-permission"
        }
        // The content URI and the read grant on the intent let the system installer read a file
        // inside the app's private cache.
        val uri = FileProvider.getUriForFile(act, "${act.packageName}.fileprovider", f)
        act.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        return "installing"
    }
}
