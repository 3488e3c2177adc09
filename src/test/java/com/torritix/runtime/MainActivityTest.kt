package com.torritix.runtime

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheBundledPageWithItsBridge() {
        val web = launch().get().web
        val url = "https://appassets.androidplatform.net/assets/www/index.html"
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertEquals(MainActivity.Bridge::class.java, shadowOf(web).getJavascriptInterface("EliteBridge").javaClass)
        val page = shadowOf(web).webViewClient.shouldInterceptRequest(web, request(url))
        assertArrayEquals(File("src/main/assets/www/index.html").readBytes(), page!!.data.readBytes())
    }
}
