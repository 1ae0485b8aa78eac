/*
 * Drives MainActivity under Robolectric as a launcher tap would, then checks its behaviour through
 * shadows of the activity, application and WebView. Each test calls launch with the permissions
 * already held, which decides whether the startup prompt appears. answerPrompt then plays the
 * user's reply by feeding a result intent back to the activity. Page events, key presses, insets
 * and recordings are simulated by calling the WebView's clients and JavaScript interfaces
 * directly. The assertions read back what the activity loaded, evaluated or started.
 */
package com.ixbenor.h5

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
    /**
     * The permissions the activity must request at startup, in this order, since assertArrayEquals
     * compares position by position; passing them all to launch suppresses the prompt.
     */
    private val startup = arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.RECORD_AUDIO
    )

    /** 按桌面图标启动，held 为已授予的权限 */
    private fun launch(vararg held: String): ActivityController<MainActivity> {
        // Granting must come before setup(), because the activity checks held permissions while it
        // is being created.
        shadowOf(app).grantPermissions(*held)
        // The !! fails the test if the manifest declares no launcher entry for the package.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // setup() runs create, start, postCreate, resume and visible, so the returned controller
        // holds a fully shown activity.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** 以用户身份回答系统权限弹窗 */
    private fun answerPrompt(activity: MainActivity, yes: Boolean) {
        // This only works after the activity has asked: the reply covers exactly the permissions
        // last requested.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        // The request arrives as a start-for-result; taking it with nextStartedActivityForResult
        // consumes it, so a later call sees only newer launches.
        val prompt = shadowOf(activity).nextStartedActivityForResult.intent
        // These extras mimic the system dialog's reply; 0 is PERMISSION_GRANTED and -1
        // PERMISSION_DENIED, applied to every requested permission alike.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { if (yes) 0 else -1 }))
    }

    /**
     * Looks the view up on each use rather than caching it, so it is valid for whichever activity
     * it is called on.
     */
    private val MainActivity.webView: WebView get() = findViewById(R.id.webView)

    @Test
    fun launchAsksStartupPermissionsAndLoadsOnAnswer() {
        // With nothing granted, the activity asks for the startup set and holds back the first
        // load until the prompt is answered.
        val activity = launch().get()
        val prompt = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(startup, prompt.requestedPermissions)
        assertNull(shadowOf(activity.webView).lastLoadedUrl)
        answerPrompt(activity, true)
        assertEquals("https://example.com", shadowOf(activity.webView).lastLoadedUrl)

        // A second launch with the set already held takes the other branch: no prompt, and the
        // page loads during setup.
        val held = launch(*startup).get()
        assertNull(shadowOf(held).lastRequestedPermission)
        assertEquals("https://example.com", shadowOf(held.webView).lastLoadedUrl)
    }

    @Test
    fun configSetsUpWebView() {
        val webView = launch(*startup).get().webView
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // Only the suffix is checked, so the default user agent text in front of it may vary.
        assertTrue(webView.settings.userAgentString.endsWith("Safari/534.30 IxbenorH5"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        // enableDebug 为 false：SSL 错误被取消而不是继续
        val calls = mutableListOf<String>()
        val handler = object : SslErrorHandler() {
            override fun proceed() { calls += "proceed" }
            override fun cancel() { calls += "cancel" }
        }
        // Passing null as the error shows that the choice between cancel and proceed does not read
        // the error's details.
        shadowOf(webView).webViewClient.onReceivedSslError(webView, handler, null as SslError?)
        assertEquals(listOf("cancel"), calls)
        // 起始站点的链接留在 WebView 中，其它站点交给外部浏览器
        fun follow(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // Same host as the start URL, so the WebView keeps it.
        assertFalse(follow("https://example.com/next"))
        assertTrue(follow("https://other.example.org/"))
        // The external launch is read as the next started activity and checked for its action and
        // its exact URL.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://other.example.org/", opened.dataString)
    }

    @Test
    fun keyboardStateFollowsLayoutAndReachesPage() {
        val activity = launch(*startup).get()
        val root = activity.findViewById<View>(android.R.id.content)
        // Fetched under the JavaScript name the page uses and called directly, as the page would
        // through window.AndroidKeyboard.
        val bridge = shadowOf(activity.webView).getJavascriptInterface("AndroidKeyboard") as MainActivity.KeyboardBridge
        // Changing the display height is how the test narrows the visible area that the activity
        // measures on each global layout.
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        // 可见区域比根视图矮 20%：键盘弹出
        display.setHeight(root.height - root.height / 5)
        // Runs the activity's layout listener by hand; idling the main looper afterwards flushes
        // anything it posted, so the JavaScript checks below see its result.
        root.viewTreeObserver.dispatchOnGlobalLayout()
        shadowOf(Looper.getMainLooper()).idle()
        // The reported height is the shortfall itself: a 1000 px root with an 800 px visible area
        // gives 200.
        val height = root.height / 5
        assertTrue(bridge.isKeyboardVisible())
        assertEquals(height, bridge.getKeyboardHeight())
        assertEquals("{\"visible\":true,\"height\":$height}", bridge.getKeyboardState())
        val js = shadowOf(activity.webView).lastEvaluatedJavascript
        // The page is notified by evaluated JavaScript that names androidKeyboardChange and
        // carries the new state.
        assertTrue(js.contains("visible: true") && js.contains("height: $height") && js.contains("androidKeyboardChange"))
        // 只矮 10%：视为收起
        display.setHeight(root.height - root.height / 10)
        root.viewTreeObserver.dispatchOnGlobalLayout()
        shadowOf(Looper.getMainLooper()).idle()
        // A 10% shortfall is below the activity's threshold, so it reports hidden with height 0;
        // the cutoff therefore lies above 10% and at or below 20% of the root height.
        assertFalse(bridge.isKeyboardVisible())
        assertEquals("{\"visible\":false,\"height\":0}", bridge.getKeyboardState())
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("visible: false"))
    }

    @Test
    fun voiceRecordsFromMicrophone() {
        val voice = { activity: MainActivity ->
            shadowOf(activity.webView).getJavascriptInterface("AndroidVoice") as MainActivity.VoiceRecorderBridge
        }
        // Without RECORD_AUDIO, the bridge returns an error string instead of throwing, so the
        // page gets a result either way.
        assertEquals("err:no_mic_permission", voice(launch().get()).startRecord())

        val bridge = voice(launch(Manifest.permission.RECORD_AUDIO).get())
        // A stop with no recording in progress is reported, not ignored.
        assertEquals("err:not_recording", bridge.stopRecord())
        // 麦克风什么也没听到
        System.clearProperty("h5.mic.input")
        // With the property unset, the shadowed recorder writes nothing on stop, so the output
        // file is empty.
        assertEquals("ok", bridge.startRecord())
        assertEquals("err:empty_file", bridge.stopRecord())

        val sound = byteArrayOf(1, 2, 3, 4, 5)
        val input = File.createTempFile("mic", ".raw").apply { writeBytes(sound) }
        // With the property set, the shadowed MediaRecorder copies these bytes into the output
        // file on stop, so the expected result is known exactly.
        System.setProperty("h5.mic.input", input.path)
        try {
            // Results carry a b64: prefix and are encoded with NO_WRAP, so the whole recording
            // fits in one line.
            val expected = "b64:" + Base64.encodeToString(sound, Base64.NO_WRAP)
            assertEquals("ok", bridge.startRecord())
            assertEquals(expected, bridge.stopRecord())
            // The kept recording can be read again with the same prefix until discardRecording
            // clears it; after that, reading returns empty.
            assertEquals(expected, bridge.readRecordingBase64())
            bridge.discardRecording()
            assertEquals("", bridge.readRecordingBase64())
        } finally {
            // Cleared in finally so that the property cannot leak into later tests in the same JVM
            // and change what their recordings contain.
            System.clearProperty("h5.mic.input")
        }
    }

    /** 页面的权限请求：记录 grant / deny */
    private class PageRequest(private val asked: String, private val from: String = "https://example.com") : PermissionRequest() {
        /**
         * Stays null until the chrome client answers, which lets a test see that the answer waits
         * while the system prompt is open.
         */
        var answer: String? = null
        /**
         * Defaults to the start site's origin; as the foreign request below shows, the activity's
         * decision depends on it.
         */
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(asked)
        override fun grant(resources: Array<String>) { answer = "grant" }
        override fun deny() { answer = "deny" }
    }

    @Test
    fun pagePermissionRequests() {
        val activity = launch().get()
        // 先拒绝启动时的权限弹窗：页面在它答完后才加载
        answerPrompt(activity, false)
        val chrome = shadowOf(activity.webView).webChromeClient
        // Sends one page request. When permission is given, the activity must first ask the system
        // for exactly that permission, leave the page unanswered, and then answer according to
        // yes. When permission is null, the page must be answered at once with no prompt.
        fun ask(resource: String, permission: String?, yes: Boolean): String? {
            val request = PageRequest(resource)
            chrome.onPermissionRequest(request)
            if (permission != null) {
                assertArrayEquals(arrayOf(permission), shadowOf(activity).lastRequestedPermission.requestedPermissions)
                assertNull(request.answer)
                answerPrompt(activity, yes)
            }
            return request.answer
        }
        // Audio capture maps to RECORD_AUDIO and video capture to CAMERA, and the page's answer
        // follows the user's reply.
        assertEquals("grant", ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE, Manifest.permission.RECORD_AUDIO, true))
        assertEquals("deny", ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, Manifest.permission.CAMERA, false))
        // Protected media IDs need no Android permission, so they are granted at once whatever yes
        // is.
        assertEquals("grant", ask(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, null, false))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Once RECORD_AUDIO is held, a repeat audio request is granted without a prompt.
        assertEquals("grant", ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE, null, false))
        // 其它站点（如嵌入的第三方页面）不能使用麦克风
        val foreign = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE, "https://other.example.org")
        chrome.onPermissionRequest(foreign)
        // Even with the permission held, a different origin is denied.
        assertEquals("deny", foreign.answer)
    }

    @Test
    fun fileUploadHandsChosenFilesToPage() {
        val activity = launch(*startup).get()
        val chrome = shadowOf(activity.webView).webChromeClient
        val answers = mutableListOf<List<Uri>?>()
        // Every delivery is appended, so the list records both the Uris and the null sent on
        // cancel.
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        // Opens the chooser, checks the intent the activity started, then hands result and data
        // back to it as the picker would.
        fun choose(result: Int, data: Intent?) {
            // Returning true tells the WebView that the app will answer the callback itself.
            assertTrue(chrome.onShowFileChooser(activity.webView, callback, null))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals("选择文件", chooser.getStringExtra(Intent.EXTRA_TITLE))
            @Suppress("DEPRECATION")
            val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            assertEquals("*/*", picker.type)
            assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
            // Only the number of offered MIME types is checked, not their values.
            assertEquals(6, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.size)
            shadowOf(activity).receiveResult(chooser, result, data)
        }
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")
        // A multi-selection arrives as ClipData, and both items are passed on in order.
        choose(Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        })
        // A single pick arrives in data and gives a one-element list.
        choose(Activity.RESULT_OK, Intent().setData(a))
        // Cancelling still answers the callback, with null.
        choose(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(a, b), listOf(a), null), answers)
        // 第二次打开选择器时，第一次的回调收到 null
        val first = mutableListOf<Array<Uri>?>(arrayOf())
        chrome.onShowFileChooser(activity.webView, { first[0] = it }, null)
        // Opening a second chooser while the first is pending answers the first callback with null
        // before taking the new one.
        chrome.onShowFileChooser(activity.webView, callback, null)
        assertNull(first[0])
    }

    @Test
    fun backGoesBackInWebViewHistory() {
        val activity = launch(*startup).get()
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient
        // The page event is fired after canGoBack is set, so any state the activity reads on page
        // events reflects it.
        shadowOf(webView).setCanGoBack(true)
        client.onPageFinished(webView, "https://example.com/2")
        // The key press and onBackPressed each go back in the WebView, which gives two goBack
        // calls and no finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(2, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        // With no history left and a new page started, back falls through to the default: goBack
        // stays at 2 and the activity finishes.
        client.onPageStarted(webView, "https://example.com", null)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(2, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun contentIsPaddedBySystemBars() {
        val content = launch(*startup).get().findViewById<View>(android.R.id.content)
        // Top 24 and bottom 48 system-bar insets must end up as padding on the content view.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .build()
        content.dispatchApplyWindowInsets(insets.toWindowInsets())
        assertEquals(24, content.paddingTop)
        assertEquals(48, content.paddingBottom)
    }

    @Test
    fun destroyDiscardsRecordingAndWebView() {
        // The controller is kept so the test can drive onDestroy itself.
        val controller = launch(*startup)
        val webView = controller.get().webView
        val voice = shadowOf(webView).getJavascriptInterface("AndroidVoice") as MainActivity.VoiceRecorderBridge
        // A one-byte recording leaves something for destroy to discard.
        val input = File.createTempFile("mic", ".raw").apply { writeBytes(byteArrayOf(7)) }
        System.setProperty("h5.mic.input", input.path)
        try {
            voice.startRecord()
            voice.stopRecord()
        } finally {
            System.clearProperty("h5.mic.input")
        }
        // Before destroy the WebView is attached. Afterwards it is detached and destroyed, and the
        // recording reads as empty.
        assertNotNull(webView.parent)
        controller.destroy()
        assertEquals("", voice.readRecordingBase64())
        assertNull(webView.parent)
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
