package com.torritix.runtime

import android.app.Activity
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** Starts the manifest's launcher activity from its launcher intent, as Android does. */
fun launch(route: String? = null): ActivityController<MainActivity> {
    // Robolectric keeps this static between tests: it would still hold an earlier test's folders.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    route?.let { intent.putExtra("elite.route", it) }
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(type, intent).setup()
}

val Activity.web get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
val Activity.bridge get() = shadowOf(web).getJavascriptInterface("EliteBridge") as MainActivity.Bridge

fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
