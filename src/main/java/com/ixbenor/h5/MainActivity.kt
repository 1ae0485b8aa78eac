/*
 * Hosts one WebView that loads a start URL from a bundled JSON asset and gives its pages two
 * JavaScript bridges: keyboard state, and AAC voice recording returned as Base64 text. onCreate
 * works in a fixed order: it registers the result launchers, sets up insets, config, WebView
 * settings and the layout listener, and only then loads the start page, either at once or after
 * the startup permission dialog. One permission launcher callback both answers a page's pending
 * camera or microphone request and loads any deferred start URL. Main-frame navigation and media
 * permissions are kept to pages with the start URL's scheme and authority.
 */
package com.ixbenor.h5

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    
    private lateinit var webView: WebView
    /**
     * Cached copy of webView.canGoBack(), refreshed on progress, page start and page finish, so
     * the back-key handlers only read a field.
     */
    private var canBack: Boolean = false
    /**
     * Callback of the one file chooser in flight; each code path answers it once, with URIs or
     * null, and clears it.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Internal, so code outside this class can set the keyboard state that KeyboardBridge and
     * notifyKeyboardState read.
     */
    internal var keyboardVisible = false
    internal var keyboardHeight = 0
    /**
     * Kept so onDestroy can stop and delete any recording that is still open.
     */
    private var voiceRecorderBridge: VoiceRecorderBridge? = null

    /**
     * Registered as "AndroidKeyboard"; its methods run on the WebView's JavaScript thread and read
     * the two keyboard fields without locking.
     */
    inner class KeyboardBridge {
        @JavascriptInterface
        fun isKeyboardVisible(): Boolean {
            return keyboardVisible
        }

        @JavascriptInterface
        fun getKeyboardHeight(): Int {
            return keyboardHeight
        }

        @JavascriptInterface
        fun getKeyboardState(): String {
            // Built by string interpolation, so the Boolean and Int print as bare JSON literals,
            // e.g. {"visible":true,"height":840}.
            return "{\"visible\":$keyboardVisible,\"height\":$keyboardHeight}"
        }
    }

    /** JS 线程调用时在 UI 线程执行 */
    inner class VoiceRecorderBridge {
        /**
         * Guards mediaRecorder and audioOutFile. startRecord and stopRecord call cleanupAll while
         * already holding it, which works because synchronized locks are reentrant.
         */
        internal val bridgeLock = Any()
        internal var mediaRecorder: MediaRecorder? = null
        internal var audioOutFile: File? = null

        /**
         * The "ok" result is dropped; only the side effect of stopping the recorder and deleting
         * its file matters.
         */
        @JavascriptInterface
        fun discardRecording() {
            runVoiceBridgeOnMain {
                cleanupAll()
                "ok"
            }
        }

        @JavascriptInterface
        fun startRecord(): String = runVoiceBridgeOnMain {
            synchronized(bridgeLock) {
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    return@runVoiceBridgeOnMain "err:no_mic_permission"
                }
                // Drops any earlier recorder and deletes its file, so at most one recorder and one
                // output file exist.
                cleanupAll()
                try {
                    // A random UUID in the cache-dir file name keeps each take in a new file.
                    audioOutFile = File(cacheDir, "h5voice_out_${UUID.randomUUID()}.aac")
                    @Suppress("DEPRECATION")
                    mediaRecorder = (
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // From Android S the recorder is built with this activity as its
                            // context; older releases use the deprecated no-argument constructor.
                            MediaRecorder(this@MainActivity)
                        } else {
                            MediaRecorder()
                        }
                    ).apply {
                        // MediaRecorder needs this order: source, output format, encoder, then
                        // parameters and file, then prepare and start; reordering throws
                        // IllegalStateException. The output is mono ADTS AAC at 64 kbps and 32
                        // kHz.
                        setAudioSource(MediaRecorder.AudioSource.MIC)
                        setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
                        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                        setAudioChannels(1)
                        setAudioEncodingBitRate(64000)
                        setAudioSamplingRate(32000)
                        setOutputFile(audioOutFile!!.absolutePath)
                        prepare()
                        start()
                    }
                    "ok"
                } catch (e: Exception) {
                    // Any failure in setup releases the half-built recorder and deletes the file;
                    // a null message becomes "err:start_failed".
                    cleanupAll()
                    "err:${e.message ?: "start_failed"}"
                }
            }
        }

        @JavascriptInterface
        fun stopRecord(): String = runVoiceBridgeOnMain {
            synchronized(bridgeLock) {
                try {
                    // With no active recorder, for example on a second stopRecord call, nothing is
                    // changed.
                    val mr = mediaRecorder ?: return@runVoiceBridgeOnMain "err:not_recording"
                    try {
                        // stop throws when there is no valid audio, for instance right after
                        // start; the take is then discarded, file included.
                        mr.stop()
                    } catch (e: Exception) {
                        cleanupAll()
                        return@runVoiceBridgeOnMain "err:stop_failed"
                    }
                    try {
                        // Failures in reset and release are ignored, and the field is cleared
                        // anyway so the next call does not reuse this recorder.
                        mr.reset()
                    } catch (_: Exception) {
                    }
                    try {
                        mr.release()
                    } catch (_: Exception) {
                    }
                    mediaRecorder = null
                    // The file is kept after a good stop, so readRecordingBase64 can read it again
                    // until the next startRecord or discard.
                    val out = audioOutFile
                    if (out == null || !out.exists() || out.length() == 0L) {
                        return@runVoiceBridgeOnMain "err:empty_file"
                    }
                    "b64:" + Base64.encodeToString(out.readBytes(), Base64.NO_WRAP)
                } catch (e: Exception) {
                    cleanupAll()
                    "err:${e.message ?: "stop_failed"}"
                }
            }
        }

        /**
         * Stop and reset errors are ignored one by one, and a release error by the outer catch.
         * Both fields end up null even when nothing was recording.
         */
        internal fun cleanupAll() {
            synchronized(bridgeLock) {
                try {
                    mediaRecorder?.let { mr ->
                        try {
                            mr.stop()
                        } catch (_: Exception) {
                        }
                        try {
                            mr.reset()
                        } catch (_: Exception) {
                        }
                        mr.release()
                    }
                } catch (_: Exception) {
                }
                mediaRecorder = null
                try {
                    audioOutFile?.delete()
                } catch (_: Exception) {
                }
                audioOutFile = null
            }
        }

        @JavascriptInterface
        fun readRecordingBase64(): String = runVoiceBridgeOnMain {
            synchronized(bridgeLock) {
                val out = audioOutFile
                if (out == null || !out.exists() || out.length() == 0L) {
                    return@runVoiceBridgeOnMain ""
                }
                "b64:" + Base64.encodeToString(out.readBytes(), Base64.NO_WRAP)
            }
        }
    }

    /**
     * Shared by the startup permission check and by page camera or microphone requests; its
     * callback handles both.
     */
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>
    /**
     * The page request waiting for the system dialog; it is answered and cleared in the launcher
     * callback.
     */
    private var pendingPermissionRequest: PermissionRequest? = null
    /** 启动阶段请求权限授权后再加载 startUrl */
    private var deferredStartUrl: String? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // Launchers are registered first, because registerForActivityResult must be called before
        // the activity reaches STARTED.
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        initPermissionLaunchers()
        
        // 初始化 WebView
        webView = findViewById(R.id.webView)
        
        // 设置 WindowInsets 监听
        setupWindowInsets()
        
        // 读取配置
        val config = readConfig()
        
        // 配置 WebView
        setupWebView(webView, config)
        
        // 设置键盘监听
        setupKeyboardListener()

        // The start page loads only through this step, so it never loads before the startup
        // permission check.
        requestStartupPermissionsThenLoad(config.startUrl)
    }

    /** 启动时申请存储（选文件）与录音 */
    private fun requestStartupPermissionsThenLoad(startUrl: String) {
        // Example: API 33 and later ask for three media and audio permissions; API 29 asks for
        // read, write and audio; API 31 asks for read and audio only.
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.RECORD_AUDIO
            )
        } else {
            val list = mutableListOf(
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            list.add(Manifest.permission.RECORD_AUDIO)
            list.toTypedArray()
        }
        val allGranted = needed.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
        // When everything is already granted, the page loads at once and no dialog is shown.
        if (allGranted) {
            webView.loadUrl(startUrl)
            return
        }
        // The URL is kept for the launcher callback, which loads it whether or not the user grants
        // the permissions.
        deferredStartUrl = startUrl
        requestPermissionLauncher.launch(needed)
    }
    
    private fun initPermissionLaunchers() {
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            val allGranted = permissions.values.all { it }
            pendingPermissionRequest?.let { request ->
                if (allGranted) {
                    // Grants every resource the page asked for, including ones that were never
                    // mapped to a permission.
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
                pendingPermissionRequest = null
            }
            // The deferred start URL loads even after a denial; isInitialized protects a callback
            // that arrives before the WebView field is set.
            deferredStartUrl?.let { url ->
                if (::webView.isInitialized) {
                    webView.loadUrl(url)
                }
                deferredStartUrl = null
            }
        }
        
        filePickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val callback = fileUploadCallback
            // Cleared before answering, so a chooser opened later cannot receive this stale
            // callback.
            fileUploadCallback = null

            val data = result.data
            // A cancelled picker or a missing result intent answers null.
            if (result.resultCode != RESULT_OK || data == null) {
                callback?.onReceiveValue(null)
                return@registerForActivityResult
            }

            // A multi-select result in clipData wins over the single data URI; if neither is
            // present the page gets an empty array.
            val uris = when {
                data.clipData != null -> {
                    val clip = data.clipData!!
                    Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                }
                data.data != null -> arrayOf(data.data!!)
                else -> emptyArray()
            }
            callback?.onReceiveValue(uris)
        }
    }
    
    private fun setupWindowInsets() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val content = findViewById<View>(android.R.id.content)
        // Only the top and bottom padding follow the system bars; the left and right padding stay
        // as they were. The insets are returned unconsumed.
        content.setOnApplyWindowInsetsListener { view, insets ->
            val windowInsets = WindowInsetsCompat.toWindowInsetsCompat(insets, view)
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, systemBars.top, view.paddingRight, systemBars.bottom)
            insets
        }
    }
    
    data class AppConfig(
        val startUrl: String,
        val userAgentSuffix: String?,
        val enableDebug: Boolean,
        val enableDarkMode: Boolean
    )
    
    private fun readConfig(): AppConfig {
        /**
         * A missing asset or invalid JSON throws here and stops onCreate; absent keys fall back to
         * the defaults below.
         */
        val jsonString = assets.open("config.json").bufferedReader().use { it.readText() }
        val json = JSONObject(jsonString)
        return AppConfig(
            startUrl = json.optString("startUrl", "https://example.com"),
            userAgentSuffix = json.optString("userAgentSuffix", "").takeIf { it.isNotBlank() },
            enableDebug = json.optBoolean("enableDebug", false),
            enableDarkMode = json.optBoolean("enableDarkMode", false)
        )
    }
    
    private fun setupWebView(webView: WebView, config: AppConfig) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = true
            setMediaPlaybackRequiresUserGesture(false)
            
            setLoadWithOverviewMode(true)
            useWideViewPort = true
            
            // 支持缩放
            setSupportZoom(true)
            builtInZoomControls = false
            displayZoomControls = false
            
            // User-Agent
            val defaultUA = userAgentString
            // The suffix is appended after a single space to the WebView's default user agent.
            val customUA = if (config.userAgentSuffix != null) {
                "$defaultUA ${config.userAgentSuffix}"
            } else {
                defaultUA
            }
            userAgentString = customUA
        }
        
        // Cookies
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies must be enabled per WebView, unlike the global accept flag above.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        
        webView.addJavascriptInterface(KeyboardBridge(), "AndroidKeyboard")
        voiceRecorderBridge = VoiceRecorderBridge()
        // Both bridges are attached to every page this WebView loads, whatever its origin.
        webView.addJavascriptInterface(voiceRecorderBridge!!, "AndroidVoice")

        // 起始页所在站点：只有它的页面在本 WebView 中打开，并可使用摄像头/麦克风
        val startUri = Uri.parse(config.startUrl)
        fun isStartOrigin(uri: Uri?) = uri?.scheme == startUri.scheme && uri?.authority == startUri.authority
        
        // WebChromeClient（支持权限和文件选择）
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Progress events also cover in-page history changes, so canBack stays current
                // between page loads.
                canBack = webView.canGoBack()
            }
            
            // Only audio and video capture are mapped to runtime permissions. Requests for nothing
            // else are granted at once, from any origin.
            override fun onPermissionRequest(request: PermissionRequest?) {
                request?.let {
                    val requestedResources = it.resources
                    val permissionsToRequest = mutableListOf<String>()
                    
                    for (resource in requestedResources) {
                        when (resource) {
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                                permissionsToRequest.add(Manifest.permission.RECORD_AUDIO)
                            }
                            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                                permissionsToRequest.add(Manifest.permission.CAMERA)
                            }
                        }
                    }
                    
                    if (permissionsToRequest.isEmpty()) {
                        it.grant(it.resources)
                        return
                    }

                    // Camera and microphone requests from other origins are denied without asking
                    // the user.
                    if (!isStartOrigin(it.origin)) {
                        it.deny()
                        return
                    }
                    
                    val allGranted = permissionsToRequest.all { permission ->
                        ContextCompat.checkSelfPermission(this@MainActivity, permission) == PackageManager.PERMISSION_GRANTED
                    }
                    
                    if (allGranted) {
                        it.grant(it.resources)
                    } else {
                        // The request stays open until the launcher callback grants or denies it.
                        pendingPermissionRequest = it
                        requestPermissionLauncher.launch(permissionsToRequest.toTypedArray())
                    }
                }
            }
            
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A chooser still open is answered with null before its callback is replaced, so
                // it is never left waiting.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback

                // The fallback intent allowing several files and document types is used only when
                // WebView supplies no parameters.
                val intent = fileChooserParams?.createIntent() ?: run {
                    Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                            "image/*",
                            "video/*",
                            "audio/*",
                            "application/pdf",
                            "application/msword",
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                        ))
                    }
                }

                try {
                    val chooserIntent = Intent.createChooser(intent, "选择文件")
                    // Returning true tells WebView that the callback will be answered; the catch
                    // path answers with null and returns false.
                    filePickerLauncher.launch(chooserIntent)
                    return true
                } catch (e: Exception) {
                    fileUploadCallback?.onReceiveValue(null)
                    fileUploadCallback = null
                    return false
                }
            }
        }
        
        // WebViewClient
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // 起始页所在站点的链接在当前 WebView 中打开，其它站点交给外部浏览器，不暴露原生桥
                val url = request?.url ?: return false
                // Subframe loads and start-origin pages stay in the WebView. Other main-frame URLs
                // go to ACTION_VIEW and are dropped even when no app handles them.
                if (!request.isForMainFrame || isStartOrigin(url)) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (_: Exception) {
                }
                return true
            }
            
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                canBack = webView.canGoBack()
            }
            
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                canBack = webView.canGoBack()
            }
            
            // SSL 错误忽略（可选）
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // With enableDebug set, certificate errors are ignored; otherwise the load is
                // cancelled.
                if (config.enableDebug) {
                    handler?.proceed()
                } else {
                    handler?.cancel()
                }
            }
        }
        
        // 开启远程调试（仅在 debug 模式）
        if (config.enableDebug) {
            // This switch is process-wide and applies to every WebView in the app.
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }
    
    private fun setupKeyboardListener() {
        val rootView = findViewById<View>(android.R.id.content)
        // The content view's global layout listener gets the root view and this activity.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(
            KeyboardLayoutListener(rootView, this)
        )
    }

    // 将键盘状态通知给 H5 页面
    internal fun notifyKeyboardState() {
        // Returns early when called before onCreate has set the WebView field.
        if (!::webView.isInitialized) return
        // Calls the page's onKeyboardStateChange only if it exists, then always fires an
        // androidKeyboardChange CustomEvent and a resize event.
        val js = """
            javascript:(function() {
                if (window.AndroidKeyboard && window.AndroidKeyboard.onKeyboardStateChange) {
                    window.AndroidKeyboard.onKeyboardStateChange({
                        visible: $keyboardVisible,
                        height: $keyboardHeight
                    });
                }
                // 触发自定义事件，兼容 H5 页面的监听
                var event = new CustomEvent('androidKeyboardChange', {
                    detail: {
                        visible: $keyboardVisible,
                        height: $keyboardHeight
                    }
                });
                window.dispatchEvent(event);
                // 触发 resize 事件，让 H5 页面可以监听
                window.dispatchEvent(new Event('resize'));
            })();
        """.trimIndent()
        // Posted to the WebView so the script runs on the UI thread, whatever thread calls this
        // method.
        webView.post {
            webView.evaluateJavascript(js, null)
        }
    }
    
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back walks WebView history while there is any; otherwise it falls through to default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (::webView.isInitialized && canBack) {
                webView.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
    
    /**
     * Same rule as onKeyDown, for back events that arrive by that path.
     */
    override fun onBackPressed() {
        if (::webView.isInitialized && canBack) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun runVoiceBridgeOnMain(block: () -> String): String {
        // On the main thread the block runs directly; waiting on the latch there would block the
        // thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return try {
                block()
            } catch (e: Exception) {
                (e.message ?: "voice bridge error").take(220)
            }
        }
        // A one-element array carries the result out of the posted block; the latch makes the
        // caller wait for it.
        val latch = CountDownLatch(1)
        val box = arrayOf<String?>(null)
        runOnUiThread {
            try {
                box[0] = block()
            } catch (e: Exception) {
                // Exception messages are returned as they are, without an "err:" prefix, and cut
                // to 220 characters.
                box[0] = (e.message ?: "voice bridge error").take(220)
            } finally {
                latch.countDown()
            }
        }
        return try {
            // After 25 s the caller gets "main thread timeout", but the posted block still runs
            // later.
            if (!latch.await(25, TimeUnit.SECONDS)) {
                "main thread timeout"
            } else {
                // The box stays null only when the block throws a non-Exception Throwable; the
                // finally still releases the latch, and the caller gets an empty string.
                box[0] ?: ""
            }
        } catch (e: InterruptedException) {
            "interrupted"
        }
    }
    
    override fun onDestroy() {
        // Called on the main thread, so the cleanup runs at once and deletes any unsent recording.
        voiceRecorderBridge?.discardRecording()
        // 清理 WebView
        if (::webView.isInitialized) {
            (webView.parent as? ViewGroup)?.removeView(webView)
            // The WebView is taken out of its parent before destroy is called.
            webView.destroy()
        }
        super.onDestroy()
    }
}
