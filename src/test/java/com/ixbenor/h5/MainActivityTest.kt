package com.ixbenor.h5

import android.Manifest
import android.net.http.SslError
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDisplay
import java.io.File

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

    @Test
    fun keyboardStateFollowsLayoutAndReachesPage() {
        val activity = launch(*startup).get()
        val root = activity.findViewById<View>(android.R.id.content)
        val bridge = shadowOf(activity.webView).getJavascriptInterface("AndroidKeyboard") as MainActivity.KeyboardBridge
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        // 可见区域比根视图矮 20%：键盘弹出
        display.setHeight(root.height - root.height / 5)
        root.viewTreeObserver.dispatchOnGlobalLayout()
        shadowOf(Looper.getMainLooper()).idle()
        val height = root.height / 5
        assertTrue(bridge.isKeyboardVisible())
        assertEquals(height, bridge.getKeyboardHeight())
        assertEquals("{\"visible\":true,\"height\":$height}", bridge.getKeyboardState())
        val js = shadowOf(activity.webView).lastEvaluatedJavascript
        assertTrue(js.contains("visible: true") && js.contains("height: $height") && js.contains("androidKeyboardChange"))
        // 只矮 10%：视为收起
        display.setHeight(root.height - root.height / 10)
        root.viewTreeObserver.dispatchOnGlobalLayout()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(bridge.isKeyboardVisible())
        assertEquals("{\"visible\":false,\"height\":0}", bridge.getKeyboardState())
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("visible: false"))
    }

    @Test
    fun voiceRecordsFromMicrophone() {
        val voice = { activity: MainActivity ->
            shadowOf(activity.webView).getJavascriptInterface("AndroidVoice") as MainActivity.VoiceRecorderBridge
        }
        assertEquals("err:no_mic_permission", voice(launch().get()).startRecord())

        val bridge = voice(launch(Manifest.permission.RECORD_AUDIO).get())
        assertEquals("err:not_recording", bridge.stopRecord())
        // 麦克风什么也没听到
        System.clearProperty("h5.mic.input")
        assertEquals("ok", bridge.startRecord())
        assertEquals("err:empty_file", bridge.stopRecord())

        val sound = byteArrayOf(1, 2, 3, 4, 5)
        val input = File.createTempFile("mic", ".raw").apply { writeBytes(sound) }
        System.setProperty("h5.mic.input", input.path)
        try {
            val expected = "b64:" + Base64.encodeToString(sound, Base64.NO_WRAP)
            assertEquals("ok", bridge.startRecord())
            assertEquals(expected, bridge.stopRecord())
            assertEquals(expected, bridge.readRecordingBase64())
            bridge.discardRecording()
            assertEquals("", bridge.readRecordingBase64())
        } finally {
            System.clearProperty("h5.mic.input")
        }
    }
}
