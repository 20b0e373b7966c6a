package com.prilaren.community

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.provider.MediaStore
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            .also { shadowOf(it.get()).clearNextStartedActivities() }

    private val MainActivity.web: WebView get() = findViewById(R.id.web)
    private val MainActivity.shadowWeb: ShadowWebView get() = shadowOf(web)
    private val MainActivity.bridge: WebBridge get() = shadowWeb.getJavascriptInterface("NativeApp") as WebBridge
    private fun MainActivity.finishLoad(url: String) = shadowWeb.webViewClient.onPageFinished(web, url)
    private fun MainActivity.route(url: String, main: Boolean = true) =
        shadowWeb.webViewClient.shouldOverrideUrlLoading(web, request(url, main))
    private fun MainActivity.started(): Intent? = shadowOf(this).nextStartedActivity
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()
    private fun text(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    private fun request(url: String, main: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchLoadsHomeFollowsProgressFadesSplashAndInjectsBridge() {
        val a = launch().get()
        val progress = a.findViewById<android.widget.ProgressBar>(R.id.progress)
        val splash = a.findViewById<View>(R.id.splash)
        assertEquals("https://forum.example", a.shadowWeb.lastLoadedUrl)
        assertEquals(View.VISIBLE, splash.visibility)
        a.shadowWeb.webViewClient.onPageStarted(a.web, "https://forum.example", null)
        a.shadowWeb.webChromeClient.onProgressChanged(a.web, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(40, progress.progress)
        a.finishLoad("https://forum.example/")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(View.GONE, progress.visibility)
        assertEquals(View.GONE, splash.visibility)
        assertTrue(a.shadowWeb.lastEvaluatedJavascript.contains("window.__prilarenNative = true"))
    }

    @Test
    fun deepLinksOpenForumPagesOnly() {
        val c = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://m.forum.example/t/1")))
        assertEquals("https://m.forum.example/t/1", c.get().shadowWeb.lastLoadedUrl)
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://notforum.example/x")))
        assertEquals("https://m.forum.example/t/1", c.get().shadowWeb.lastLoadedUrl)
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://forum.example/t/2")))
        assertEquals("https://forum.example/t/2", c.get().shadowWeb.lastLoadedUrl)
        val other = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://notforum.example/t/1")))
        assertEquals("https://forum.example", other.get().shadowWeb.lastLoadedUrl)
    }

    @Test
    fun linksStayOnSiteOpenOtherSitesInCustomTabAndSchemesInSystem() {
        val a = launch().get()
        assertFalse(a.route("https://forum.example/t/1"))
        assertFalse(a.route("http://m.forum.example/"))
        assertNull(a.started())
        assertTrue(a.route("https://notforum.example/"))
        val tab = a.started()!!
        assertEquals("https://notforum.example/", tab.dataString)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertTrue(a.route("mailto:me@forum.example"))
        val mail = a.started()!!
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertEquals("mailto:me@forum.example", mail.dataString)
        assertFalse(mail.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertTrue(a.route("intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"))
        val app = a.started()!!
        assertEquals("zxing://scan/", app.dataString)
        assertEquals("com.example.scan", app.`package`)
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun backGoesBackInHistoryThenNeedsTwoPressesWithinTwoSeconds() {
        val a = launch().get()
        a.shadowWeb.setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, a.shadowWeb.goBackInvocations)
        a.shadowWeb.setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(text(R.string.exit_hint), toast())
        assertFalse(a.isFinishing)
        Thread.sleep(2100)
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun failedMainFrameShowsOfflineViewWithRetryAndBrowser() {
        val a = launch().get()
        val offline = a.findViewById<View>(R.id.offline)
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        a.shadowWeb.webViewClient.onReceivedError(a.web, request("https://forum.example/a.png", false), error)
        assertEquals(View.GONE, offline.visibility)
        a.shadowWeb.webViewClient.onReceivedError(a.web, request("https://forum.example", true), error)
        assertEquals(View.VISIBLE, offline.visibility)
        a.findViewById<View>(R.id.offlineBrowser).performClick()
        assertEquals("https://forum.example", a.started()!!.dataString)
        a.findViewById<View>(R.id.offlineRetry).performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals(1, a.shadowWeb.reloadInvocations)
    }

    private fun pull(target: View, from: Float, to: Float) {
        val x = target.width / 2f
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, from, 0))
        target.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, (from + to) / 2, 0))
        target.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x, to, 0))
        target.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x, to, 0))
    }

    @Test
    fun pullPastThresholdAtTopReloadsOnly() {
        val a = launch().get()
        val refresh = a.findViewById<PullToRefresh>(R.id.refresh)
        pull(refresh, 20f, 60f)
        assertEquals(0, a.shadowWeb.reloadInvocations)
        a.bridge.setScrollTop(300)
        pull(refresh, 20f, 400f)
        assertEquals(0, a.shadowWeb.reloadInvocations)
        a.bridge.setScrollTop(0)
        pull(refresh, 20f, 400f)
        assertEquals(1, a.shadowWeb.reloadInvocations)
        val spinner = refresh.getChildAt(refresh.childCount - 1)
        assertEquals(View.VISIBLE, spinner.visibility)
        a.finishLoad("https://forum.example/")
        assertEquals(View.GONE, spinner.visibility)
    }

    private fun BottomNav.selected(): List<Int> = (0 until childCount).filter {
        val label = (getChildAt(it) as LinearLayout).getChildAt(1) as TextView
        label.currentTextColor == ContextCompat.getColor(context, R.color.brand)
    }

    @Test
    fun bottomNavLoadsTabsScrollsOnReselectAndFollowsUrl() {
        val a = launch().get()
        val nav = a.findViewById<BottomNav>(R.id.nav)
        nav.getChildAt(2).performClick()
        assertEquals("https://forum.example/servers", a.shadowWeb.lastLoadedUrl)
        nav.getChildAt(2).performClick()
        assertTrue(a.shadowWeb.lastEvaluatedJavascript.contains("scrollTo({top:0"))
        assertEquals("https://forum.example/servers", a.shadowWeb.lastLoadedUrl)
        a.finishLoad("https://forum.example/wiki/page")
        assertEquals(listOf(3), nav.selected())
        nav.sync("https://forum.example/")
        assertEquals(listOf(0), nav.selected())
        nav.sync("https://forum.example/wikipedia")
        assertEquals(emptyList<Int>(), nav.selected())
    }

    @Test
    @Config(qualifiers = "night")
    fun themeFollowsNightModeThenThePage() {
        val a = launch().get()
        val dark = ContextCompat.getColor(a, R.color.app_bg_dark)
        assertEquals(dark, a.window.statusBarColor)
        assertEquals(dark, a.shadowWeb.backgroundColor)
        a.bridge.setTheme(false)
        assertEquals(ContextCompat.getColor(a, R.color.app_bg), a.window.statusBarColor)
        assertEquals(ContextCompat.getColor(a, R.color.app_bg), a.shadowWeb.backgroundColor)
    }

    @Test
    fun downloadsGoToDownloadManagerWithUserAgentAndCookies() {
        val a = launch().get()
        CookieManager.getInstance().setCookie("https://forum.example", "sid=42")
        a.bridge.download("https://forum.example/files/map.zip", "map.zip")
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        val headers = shadowOf(dm.getRequest(0)).requestHeaders.associate { it.first to it.second }
        assertTrue(headers["User-Agent"]!!.endsWith(" PrilaRenApp/1.0.0"))
        assertEquals("sid=42", headers["Cookie"])
        assertEquals(text(R.string.dl_started), toast())
        a.shadowWeb.downloadListener.onDownloadStart("blob:https://forum.example/1", "ua", "", "", 0)
        assertEquals(text(R.string.dl_failed), toast())
        assertEquals(1, dm.requestCount)
    }

    @Test
    fun saveBase64WritesPictureOrSaysFailed() {
        val a = launch().get()
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        val resolver = shadowOf(a.contentResolver)
        val out = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), out)
        a.bridge.saveBase64("a.png", "image/png", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP))
        assertArrayEquals(png, out.toByteArray())
        assertEquals("a.png", resolver.insertStatements.last().contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals(text(R.string.saved_image), toast())
        a.bridge.saveBase64("b.png", "image/png", "not base64 !!")
        assertEquals(text(R.string.save_failed), toast())
    }

    @Test
    fun longPressOnImageOffersSaveAndCopyLink() {
        val a = launch().get()
        val src = "https://forum.example/img/1.png"
        a.shadowWeb.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, src))
        a.shadowWeb.onLongClickListener.onLongClick(a.web)
        var menu = ShadowDialog.getLatestDialog() as AlertDialog
        menu.listView.performItemClick(null, 1, 1)
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(src, clip.getItemAt(0).text)
        assertEquals(text(R.string.copied), toast())
        a.shadowWeb.onLongClickListener.onLongClick(a.web)
        menu = ShadowDialog.getLatestDialog() as AlertDialog
        menu.listView.performItemClick(null, 0, 0)
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        assertEquals(Uri.parse(src), dm.getRequest(0).let { shadowOf(it).uri })
    }

    @Test
    fun bridgeSharesOpensToastsVibratesReloadsAndTellsVersion() {
        val a = launch().get()
        a.bridge.share("Title", "Look", "https://forum.example/t/1")
        val send = a.started()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Look\nhttps://forum.example/t/1", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT))
        a.bridge.openExternal("https://other.example/")
        assertEquals("https://other.example/", a.started()!!.dataString)
        a.bridge.toast("hello")
        assertEquals("hello", toast())
        a.bridge.vibrate(1)
        assertEquals(10, shadowOf(a.getSystemService(Vibrator::class.java)).milliseconds)
        a.bridge.reload()
        assertEquals(1, a.shadowWeb.reloadInvocations)
        assertEquals("1.0.0", a.bridge.version())
    }

    @Test
    fun fileChooserAnswersSingleMultipleAndCancelledPicks() {
        val a = launch().get()
        val answers = mutableListOf<List<Uri>?>()
        fun choose(): Intent {
            val cb = ValueCallback<Array<Uri>> { answers.add(it?.toList()) }
            assertTrue(a.shadowWeb.webChromeClient.onShowFileChooser(a.web, cb, null))
            return shadowOf(a).nextStartedActivityForResult.intent
        }
        val one = Uri.parse("content://files/1")
        val two = Uri.parse("content://files/2")
        assertEquals(Intent.ACTION_GET_CONTENT, choose().action)
        choose()
        shadowOf(a).receiveResult(choose(), Activity.RESULT_OK, Intent().setData(one))
        val multi = Intent().apply { clipData = ClipData.newRawUri("", one).also { it.addItem(ClipData.Item(two)) } }
        shadowOf(a).receiveResult(choose(), Activity.RESULT_OK, multi)
        shadowOf(a).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, null, listOf(one), listOf(one, two), null), answers)
    }

    @Test
    fun restoredStartSkipsSplashAndPermissionIsAsked() {
        val first = launch()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(first.get()).lastRequestedPermission.requestedPermissions.single())
        val state = Bundle()
        first.saveInstanceState(state).pause()
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertNull(restored.shadowWeb.lastLoadedUrl)
        assertEquals(View.GONE, restored.findViewById<View>(R.id.splash).visibility)
    }
}
