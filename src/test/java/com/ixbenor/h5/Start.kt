/*
 * Launches the app once under Robolectric as a launcher tap would, accepts any startup permission
 * prompt for the user, and prints the loaded URL and the user agent. The JUnit runner picks it up
 * like a test, but it asserts nothing.
 */
package com.ixbenor.h5

import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** 启动入口（不是测试）：像桌面图标那样在 Robolectric 中启动应用，以用户身份同意启动权限，打印加载的 URL 与 UA */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Only if setup asked: the permissions are granted first, then the answer goes straight to
        // onRequestPermissionsResult, which is what lets the held-back page load.
        shadowOf(activity).lastRequestedPermission?.let { prompt ->
            shadowOf(app).grantPermissions(*prompt.requestedPermissions)
            // PERMISSION_GRANTED 为 0
            activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, IntArray(prompt.requestedPermissions.size))
        }
        val webView = activity.findViewById<WebView>(R.id.webView)
        // Prints null if no load happened.
        println("loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("user agent: ${webView.settings.userAgentString}")
    }
}
