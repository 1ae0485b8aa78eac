package com.ixbenor.h5

import android.Manifest
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val startup = arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.RECORD_AUDIO
    )

    /** 按桌面图标启动，held 为已授予的权限 */
    private fun launch(vararg held: String): ActivityController<MainActivity> {
        shadowOf(app).grantPermissions(*held)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private val MainActivity.webView: WebView get() = findViewById(R.id.webView)

    @Test
    fun launchAsksStartupPermissionsAndLoadsOnAnswer() {
        val activity = launch().get()
        val prompt = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(startup, prompt.requestedPermissions)
        assertNull(shadowOf(activity.webView).lastLoadedUrl)
        activity.onRequestPermissionsResult(prompt.requestCode, startup, IntArray(startup.size))
        assertEquals("https://example.com", shadowOf(activity.webView).lastLoadedUrl)

        val held = launch(*startup).get()
        assertNull(shadowOf(held).lastRequestedPermission)
        assertEquals("https://example.com", shadowOf(held.webView).lastLoadedUrl)
    }

    @Test
    fun configSetsUpWebView() {
        val webView = launch(*startup).get().webView
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith("Safari/534.30 IxbenorH5"))
        // enableDebug 为 false：SSL 错误被取消而不是继续
        val calls = mutableListOf<String>()
        val handler = object : SslErrorHandler() {
            override fun proceed() { calls += "proceed" }
            override fun cancel() { calls += "cancel" }
        }
        shadowOf(webView).webViewClient.onReceivedSslError(webView, handler, null as SslError?)
        assertEquals(listOf("cancel"), calls)
    }
}
