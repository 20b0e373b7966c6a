/*
 * Hosts the whole site in one WebView inside a native shell. WebView client callbacks drive the
 * progress bar, splash, offline panel and bottom-nav highlight, and every finished load injects
 * BRIDGE_SHIM, whose page-side calls go to the WebBridge registered as NativeApp. Every link tap
 * passes through handleUri, which keeps same-site http(s) URLs in the WebView and sends everything
 * else to a Custom Tab or the system. pageScrollTop is written by onPageScroll and onPageStarted
 * and read on demand by PullToRefresh through a lambda. onCreate binds the views before setupShell
 * and applyBars run, and adds the bridge before the first load.
 */
package com.prilaren.community

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * 单 Activity 承载整站 WebView 的原生外壳：
 *  - 自定义下拉刷新 [PullToRefresh]；
 *  - 原生底部导航 [BottomNav]，网页自带的 .tabbar 由注入脚本隐藏，页脚仍保留；
 *  - 进度条、启动屏、离线提示；
 *  - 内外链分流：同站在 WebView 内打开，外链开 Custom Tab；
 *  - 返回键走网页历史，根部两秒内再按一次退出；下载 / 分享 / 震动经 [WebBridge] 调用原生能力。
 */
class MainActivity : AppCompatActivity() {

    /**
     * All six views are bound from activity_main at the start of onCreate; reading one before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var web: WebView
    private lateinit var progress: ProgressBar
    private lateinit var offline: View
    private lateinit var splash: View
    private lateinit var refresh: PullToRefresh
    private lateinit var nav: BottomNav

    /**
     * Last scroll offset reported for the page's .site-scroll element, in pixels. It is reset to 0
     * on every page start.
     */
    private var pageScrollTop = 0
    /**
     * Makes the splash fade run once, even though both finished loads and main-frame errors call
     * hideSplash.
     */
    private var splashHidden = false
    /**
     * Latches the automatic update check to the first finished load of this activity instance.
     */
    private var updateChecked = false
    /**
     * Last theme passed to applyBars; setupShell uses it to theme the refresh view.
     */
    private var currentDark = false
    /**
     * Pending WebView file-chooser callback. It is nulled before being answered, and a new chooser
     * first answers any older one with null, so no callback is left open.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Time of the last back press at the root of history, in epoch milliseconds; 0 means there has
     * been none yet.
     */
    private var lastBackAt = 0L

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires.
     */
    private val filePicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val cb = fileCallback ?: return@registerForActivityResult
        // Cleared before answering, so a late or repeated result cannot deliver a value twice.
        fileCallback = null
        // A cancelled or failed pick answers null, which WebView treats as no file chosen.
        if (res.resultCode != RESULT_OK) { cb.onReceiveValue(null); return@registerForActivityResult }
        val data = res.data
        val uris = when {
            // Multi-select results arrive in clipData, so three picked files give an array of
            // three URIs. A single pick comes in data instead.
            data?.clipData != null && data.clipData!!.itemCount > 0 -> {
                val clip = data.clipData!!
                Array(clip.itemCount) { clip.getItemAt(it).uri }
            }
            data?.data != null -> arrayOf(data.data!!)
            else -> null
        }
        // uris is null here when the result carried neither clip items nor a data URI.
        cb.onReceiveValue(uris)
    }

    /**
     * The outcome is ignored; the request only gives the user the prompt.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* 用户选择结果不需要特别处理 */ }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With true, content is laid out inside the system bars, and applyBars colours the bars
        // themselves.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        setContentView(R.layout.activity_main)

        web = findViewById(R.id.web)
        progress = findViewById(R.id.progress)
        offline = findViewById(R.id.offline)
        splash = findViewById(R.id.splash)
        refresh = findViewById(R.id.refresh)
        nav = findViewById(R.id.nav)

        // setupShell needs refresh and nav bound. It reads web.url, which is still null before the
        // first load.
        setupShell()

        // Retry hides the offline panel before reloading; onReceivedError shows it again if the
        // load fails.
        findViewById<View>(R.id.offlineRetry).setOnClickListener {
            offline.visibility = View.GONE
            web.reload()
        }
        // Opens the current page, or the site root if nothing has loaded, outside the app.
        findViewById<View>(R.id.offlineBrowser).setOnClickListener {
            openExternalUrl(web.url ?: DOMAIN)
        }

        // The initial bar theme follows the system night-mode flag.
        val dark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        applyBars(dark)

        configureWeb()
        // Added before any page loads, so the interface exists when the first document runs its
        // scripts.
        web.addJavascriptInterface(WebBridge(this), JS_INTERFACE)

        // This always-enabled callback takes every back press: it goes back in WebView history
        // first, then opens a two-second double-press window at the root. For example, presses at
        // t=0 and t=1500 ms exit; presses at t=0 and t=2500 ms only show the hint again and
        // restart the window.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) {
                    web.goBack()
                } else {
                    val now = System.currentTimeMillis()
                    if (now - lastBackAt < 2000) {
                        finish()
                    } else {
                        lastBackAt = now
                        Toast.makeText(this@MainActivity, R.string.exit_hint, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })

        requestNotificationPermission()

        // On recreation the saved history is restored instead of loading a URL, and the splash is
        // hidden at once rather than waiting for a page to finish.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
            hideSplash()
        } else {
            loadFromIntent(intent)
        }
    }

    /**
     * Only internal VIEW links navigate the WebView. Other intents are stored through setIntent
     * and otherwise ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val data = intent.data
        if (intent.action == Intent.ACTION_VIEW && data != null && isInternal(data)) {
            web.loadUrl(data.toString())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView back/forward list into the same bundle that onCreate restores from.
        web.saveState(outState)
    }

    override fun onPause() {
        // Cookies are written to persistent storage before the WebView pauses, so a login survives
        // the process being killed.
        CookieManager.getInstance().flush()
        web.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
    }

    override fun onDestroy() {
        // The interface is removed while the WebView is still alive; the WebView must not be used
        // after destroy.
        web.removeJavascriptInterface(JS_INTERFACE)
        web.destroy()
        super.onDestroy()
    }

    // ---------- WebView 配置 ----------

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWeb() {
        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.loadsImagesAutomatically = true
        s.useWideViewPort = true
        // With a wide viewport and overview mode off, pages lay out at their own viewport width,
        // not zoomed out.
        s.loadWithOverviewMode = false
        s.builtInZoomControls = false
        s.displayZoomControls = false
        s.setSupportZoom(false)
        s.mediaPlaybackRequiresUserGesture = false
        // HTTPS pages never load http subresources.
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        s.cacheMode = WebSettings.LOAD_DEFAULT
        // The server sees UA_TAG appended to the stock string, e.g. "...Mobile Safari/537.36
        // PrilaRenApp/<versionName>".
        s.userAgentString = s.userAgentString + UA_TAG

        web.isVerticalScrollBarEnabled = false
        // No edge glow is drawn when the page is pulled past its ends.
        web.overScrollMode = View.OVER_SCROLL_NEVER

        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // Third-party cookies must be allowed per WebView instance, not only globally.
        cm.setAcceptThirdPartyCookies(web, true)

        web.webViewClient = object : WebViewClient() {
            // When handleUri returns true, the WebView's own navigation is cancelled.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleUri(request.url)

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                offline.visibility = View.GONE
                progress.visibility = View.VISIBLE
                progress.progress = 0
                // A new document counts as scrolled to the top until its first scroll report.
                pageScrollTop = 0
            }

            // Also fires for history changes made by page scripts, so the nav highlight follows
            // client-side routing.
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                nav.sync(url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progress.visibility = View.GONE
                refresh.setRefreshing(false)
                hideSplash()
                nav.sync(url)
                // Injected after every finished load. The window.__prilarenNative flag makes a
                // repeat injection into the same document do nothing.
                view.evaluateJavascript(BRIDGE_SHIM, null)
                // Only the first call does anything; later finished loads return at once.
                maybeAutoCheckUpdate()
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                // Failed subresources are ignored; only a failed top-level document shows the
                // offline panel.
                if (!request.isForMainFrame) return
                progress.visibility = View.GONE
                refresh.setRefreshing(false)
                hideSplash()
                offline.visibility = View.VISIBLE
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The bar is hidden at 100 and shown with the percentage below it.
                if (newProgress >= 100) {
                    progress.visibility = View.GONE
                } else {
                    progress.visibility = View.VISIBLE
                    progress.progress = newProgress
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                // createIntent may throw or yield null; either case falls back to GET_CONTENT for
                // any openable file type.
                val intent = try {
                    fileChooserParams?.createIntent()
                } catch (e: Exception) {
                    null
                } ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
                // Returning true tells WebView a result will come through the callback. If no app
                // can pick files, the callback is dropped, and false tells WebView the chooser was
                // not shown.
                return try {
                    filePicker.launch(intent)
                    true
                } catch (e: ActivityNotFoundException) {
                    fileCallback = null
                    false
                }
            }
        }

        web.setDownloadListener { url, userAgent, _, _, _ ->
            if (url.startsWith("blob:")) {
                Toast.makeText(this, R.string.dl_failed, Toast.LENGTH_SHORT).show()
            } else {
                startDownload(url, null, userAgent)
            }
        }

        // Only image hits that have a source URL consume the long press. Other hits return false,
        // so the WebView's default handling still runs.
        web.setOnLongClickListener {
            val hit = web.hitTestResult
            when (hit.type) {
                WebView.HitTestResult.IMAGE_TYPE, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                    val srcUrl = hit.extra
                    if (srcUrl != null) {
                        showImageMenu(srcUrl)
                        true
                    } else false
                }
                else -> false
            }
        }
    }

    /**
     * A deep link is honoured only for an internal host; anything else, including a plain launch,
     * opens the site root.
     */
    private fun loadFromIntent(intent: Intent?) {
        val data = intent?.data
        val target = if (intent?.action == Intent.ACTION_VIEW && data != null && isInternal(data)) {
            data.toString()
        } else DOMAIN
        web.loadUrl(target)
    }

    // ---------- 链接分流 ----------

    /** @return true = 已由宿主接管，WebView 不再处理。 */
    private fun handleUri(uri: Uri): Boolean {
        // A URI without a scheme goes to openExternal and counts as handled.
        val scheme = uri.scheme?.lowercase() ?: return openExternal(uri).let { true }
        return when (scheme) {
            "http", "https" -> {
                if (isInternal(uri)) false else { openExternal(uri); true }
            }
            "mailto", "tel", "sms", "weixin", "alipays", "intent" -> {
                // These schemes go to the system as a plain VIEW; an intent: link is parsed into the
                // intent it names, kept to browsable activities. A missing handler is swallowed,
                // but true is still returned so WebView never tries to load them as pages.
                runCatching {
                    startActivity(if (scheme != "intent") Intent(Intent.ACTION_VIEW, uri) else
                        Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                            addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null
                        })
                }
                true
            }
            else -> { openExternal(uri); true }
        }
    }

    /**
     * Compares lowercased hosts: a match is either equal to the site host or ends with "." plus
     * it, so a host that merely ends in the same letters without the dot fails. URIs without a
     * host count as external.
     */
    private fun isInternal(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        val base = runCatching { Uri.parse(DOMAIN).host?.lowercase() }.getOrNull() ?: "forum.example"
        return host == base || host.endsWith(".$base")
    }

    /** 优先用 Custom Tab 打开，没有可用的处理者时退到系统默认的 VIEW。 */
    private fun openExternal(uri: Uri) {
        // If the fallback VIEW also fails, runCatching swallows it and the link is dropped
        // silently.
        try {
            CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(this, uri)
        } catch (e: ActivityNotFoundException) {
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        }
    }

    fun openExternalUrl(url: String) {
        // A string that cannot be parsed returns without doing anything.
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return
        openExternal(uri)
    }

    // ---------- 宿主能力（由 WebBridge 调用）----------

    fun startDownload(url: String, filename: String?, userAgent: String? = null) {
        // With no user agent given, the WebView's own UA is used, so the download request
        // identifies itself as the page did.
        val ua = userAgent ?: web.settings.userAgentString
        // A null reference from Downloads.enqueue means nothing was queued, and the failure toast
        // is shown.
        val refid = Downloads.enqueue(this, url, filename, null, ua)
        Toast.makeText(
            this,
            if (refid != null) R.string.dl_started else R.string.dl_failed,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * The toast reports the Boolean returned by Downloads.saveImage.
     */
    fun saveBase64(name: String, mime: String, data: String) {
        val ok = Downloads.saveImage(this, name, mime, data)
        Toast.makeText(this, if (ok) R.string.saved_image else R.string.save_failed, Toast.LENGTH_SHORT)
            .show()
    }

    fun share(title: String?, text: String?, url: String?) {
        // Blank parts are dropped before joining. For example, text "hi" and url "u" give "hi\nu";
        // with text blank the body is just "u". The title goes only into EXTRA_SUBJECT.
        val body = listOfNotNull(text?.takeIf { it.isNotBlank() }, url?.takeIf { it.isNotBlank() })
            .joinToString("\n")
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, body)
            if (!title.isNullOrBlank()) putExtra(Intent.EXTRA_SUBJECT, title)
        }
        // A chooser with a null title; if it cannot start, the share is dropped silently.
        runCatching { startActivity(Intent.createChooser(intent, null)) }
    }

    fun vibrate(ms: Int) {
        // API 31 and newer take the default vibrator from VibratorManager, while older versions
        // use the deprecated service. If no vibrator is available, the method returns silently.
        val vibrator: Vibrator = (if (Build.VERSION.SDK_INT >= 31) {
            getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION") getSystemService(VIBRATOR_SERVICE) as? Vibrator
        }) ?: return
        // createOneShot rejects durations of zero or less; runCatching turns that into no
        // vibration.
        runCatching { vibrator.vibrate(VibrationEffect.createOneShot(ms.toLong(), VibrationEffect.DEFAULT_AMPLITUDE)) }
    }

    fun reloadSite() {
        // The offline panel is hidden first, as with the Retry button, and a failing reload shows
        // it again.
        offline.visibility = View.GONE
        web.reload()
    }

    // ---------- UI ----------

    /** 按明暗主题同步状态栏、导航栏、WebView 背景以及底栏和下拉刷新的配色。 */
    fun applyBars(dark: Boolean) {
        currentDark = dark
        val color = ContextCompat.getColor(this, if (dark) R.color.app_bg_dark else R.color.app_bg)
        // The status bar, the navigation bar and the WebView background all get the same colour.
        window.statusBarColor = color
        window.navigationBarColor = color
        val ctrl = WindowInsetsControllerCompat(window, window.decorView)
        // A light appearance means dark icons, so icons stay readable on both the light and the
        // dark background.
        ctrl.isAppearanceLightStatusBars = !dark
        ctrl.isAppearanceLightNavigationBars = !dark

        web.setBackgroundColor(color)
        // The isInitialized checks let this run even before onCreate has bound the views.
        if (::nav.isInitialized) nav.applyTheme(dark)
        if (::refresh.isInitialized) refresh.applyTheme(dark)
    }

    /** 首次页面加载完成 2.2 秒后自动检查一次更新。 */
    private fun maybeAutoCheckUpdate() {
        if (updateChecked) return
        // Set before posting, so later page loads can never schedule a second check.
        updateChecked = true
        // The delayed check is skipped if the activity is finishing by the time it fires.
        web.postDelayed({ if (!isFinishing) Updater.check(this, manual = false) }, 2200)
    }

    /** 检查更新，默认按手动触发处理。 */
    fun checkForUpdate(manual: Boolean = true) {
        // Unlike the automatic check, calls here default to manual = true.
        Updater.check(this, manual = manual)
    }

    private fun setupShell() {
        // A lambda rather than a value, so the refresh view reads the current offset each time it
        // asks.
        refresh.setPageScrollTop { pageScrollTop }
        refresh.applyTheme(currentDark)
        refresh.setOnRefresh { web.reload() }

        nav.setOnSelect { tab ->
            // base 去尾斜杠，首页补一个 /，其余直接接 path。
            val base = DOMAIN.trimEnd('/')
            // The path is appended as given, so it is expected to start with "/".
            val target = if (tab.path == "/") "$base/" else "$base${tab.path}"
            web.loadUrl(target)
        }
        // 再次点选当前 tab 时滚回页头。
        nav.setOnReselect { scrollSiteToTop() }
        // web.url is usually null at this point; later syncs come from the WebView client
        // callbacks.
        nav.sync(web.url)
    }

    private fun scrollSiteToTop() {
        // Smooth-scrolls the page's .site-scroll container when it has one, otherwise the window.
        web.evaluateJavascript(
            "(function(){var s=document.querySelector('.site-scroll');" +
                "if(s&&s.scrollTo){s.scrollTo({top:0,behavior:'smooth'});}" +
                "else{window.scrollTo({top:0,behavior:'smooth'});}})();",
            null
        )
    }

    private fun hideSplash() {
        if (splashHidden) return
        splashHidden = true
        // A 160 ms fade, then GONE, so the invisible splash stops taking touches and layout space.
        splash.animate().alpha(0f).setDuration(160).withEndAction {
            splash.visibility = View.GONE
        }.start()
    }

    private fun showImageMenu(url: String) {
        // The item order is relied on below: index 0 downloads the image URL and index 1 copies
        // it.
        val items = arrayOf(getString(R.string.save_image), getString(R.string.copy_link))
        AlertDialog.Builder(this)
            .setItems(items) { _, which ->
                if (which == 0) startDownload(url, null) else copyToClipboard(url)
            }
            .show()
    }

    private fun copyToClipboard(text: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label "url" is only metadata; the clip's text is the link itself.
        cm.setPrimaryClip(ClipData.newPlainText("url", text))
        Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions return
        // here.
        if (Build.VERSION.SDK_INT < 33) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The prompt is shown only while the permission has not been granted.
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** 记录网页 .site-scroll 的滚动位置，供下拉刷新判断是否在顶部。 */
    internal fun onPageScroll(top: Int) {
        // The offset is stored as reported, and the next PullToRefresh check reads it through the
        // setupShell lambda.
        pageScrollTop = top
    }

    companion object {
        private const val TAG = "MainActivity"

        private const val DOMAIN = "https://forum.example"
        private const val JS_INTERFACE = "NativeApp"
        /**
         * The leading space separates the tag from the stock user agent it is appended to.
         */
        private const val UA_TAG = " PrilaRenApp/${BuildConfig.VERSION_NAME}"

        /**
         * 页面加载完成后注入：模拟 Capacitor 的 FileBridge 并转到 NativeApp 原生接口，
         * 隐藏网页自带的 tabbar，上报滚动位置与主题。
         */
        private const val BRIDGE_SHIM = """(function () {
  try {
    if (window.__prilarenNative) return;
    window.__prilarenNative = true;
    var native = window.NativeApp || {};
    function call(name, args) {
      try { if (native && typeof native[name] === 'function') native[name].apply(native, args); } catch (e) {}
    }
    window.Capacitor = {
      isNativePlatform: function () { return true; },
      getPlatform: function () { return 'android'; },
      Plugins: {
        FileBridge: {
          saveUrlToDownloads: function (o) {
            call('download', [o && o.url || '', o && o.filename || '']);
            return Promise.resolve({ id: 0 });
          },
          saveImageToGallery: function (o) {
            call('saveBase64', [o && o.filename || 'image.png', o && o.mime || 'image/png', o && o.base64 || '']);
            return Promise.resolve({});
          },
          shareFile: function (o) {
            call('share', [o && o.title || '', o && o.text || '', o && o.url || '']);
            return Promise.resolve({});
          }
        }
      }
    };
    // 原生底栏接管导航：只把网页那条隐藏。页脚仍保留为底栏预留的 96px，
    // 因为原生那条用的是同一套几何（悬浮、左右 10、底部 10），位置完全重合
    (function applyShell() {
      try {
        if (document.getElementById('native-shell')) return;
        var css = document.createElement('style');
        css.id = 'native-shell';
        css.textContent = '.tabbar{display:none!important}';
        (document.head || document.documentElement).appendChild(css);
      } catch (e) {}
    })();

    // 滚动位置上报（按帧合并）：下拉刷新靠它判断「是否真的在顶部」
    (function watchScroll() {
      var ticking = false;
      document.addEventListener('scroll', function (e) {
        var t = e.target;
        if (!t || !t.classList || !t.classList.contains('site-scroll')) return;
        if (ticking) return;
        ticking = true;
        requestAnimationFrame(function () {
          ticking = false;
          call('setScrollTop', [Math.round(t.scrollTop) || 0]);
        });
      }, true);
    })();

    function syncTheme() {
      var dark = document.documentElement.getAttribute('data-theme') === 'dark';
      call('setTheme', [dark]);
    }
    syncTheme();
    try {
      new MutationObserver(syncTheme).observe(document.documentElement, {
        attributes: true,
        attributeFilter: ['data-theme']
      });
    } catch (e) {}
  } catch (e) {}
})();"""
    }
}
