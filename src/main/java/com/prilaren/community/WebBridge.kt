package com.prilaren.community

import android.webkit.JavascriptInterface
import android.widget.Toast

/**
 * JavaScript bridge exposed to the site loaded in the WebView.
 *
 * Bridge methods run on a background binder thread; UI work is marshalled back to
 * the UI thread via activity.runOnUiThread.
 */
@Suppress("unused") // all methods are invoked from JavaScript
class WebBridge(private val activity: MainActivity) {

    /** Download a file through the activity. */
    @JavascriptInterface
    fun download(url: String?, filename: String?) {
        if (url.isNullOrBlank()) return
        activity.runOnUiThread { activity.startDownload(url, filename) }
    }

    /** Save a base64 payload as a file (defaults to a PNG image). */
    @JavascriptInterface
    fun saveBase64(name: String?, mime: String?, data: String?) {
        if (data.isNullOrBlank()) return
        activity.runOnUiThread { activity.saveBase64(name ?: "image.png", mime ?: "image/png", data) }
    }

    /** Share text/url via the native share sheet. */
    @JavascriptInterface
    fun share(title: String?, text: String?, url: String?) {
        activity.runOnUiThread { activity.share(title, text, url) }
    }

    /** Open a link in the system browser. */
    @JavascriptInterface
    fun openExternal(url: String?) {
        if (url.isNullOrBlank()) return
        activity.runOnUiThread { activity.openExternalUrl(url) }
    }

    /** 主题跟随网页：网页切换深浅色时回调，让原生系统栏跟着变。 */
    @JavascriptInterface
    fun setTheme(dark: Boolean) {
        activity.runOnUiThread { activity.applyBars(dark) }
    }

    // ── Native helpers ──

    /** Show a short native toast. */
    @JavascriptInterface
    fun toast(message: String?) {
        if (message.isNullOrBlank()) return
        activity.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
    }

    /** Haptic feedback, duration clamped to 10–400 ms. */
    @JavascriptInterface
    fun vibrate(ms: Int) {
        activity.runOnUiThread { activity.vibrate(ms.coerceIn(10, 400)) }
    }

    /** Page reports its scrollTop to the activity. */
    @JavascriptInterface
    fun setScrollTop(top: Int) {
        activity.onPageScroll(top)
    }

    /** Run an OTA update check manually. */
    @JavascriptInterface
    fun checkUpdate() {
        activity.runOnUiThread { activity.checkForUpdate(true) }
    }

    /** Reload the site. */
    @JavascriptInterface
    fun reload() {
        activity.runOnUiThread { activity.reloadSite() }
    }

    /** Native shell version. */
    @JavascriptInterface
    fun version(): String = BuildConfig.VERSION_NAME
}
