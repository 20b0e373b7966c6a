package com.prilaren.community

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import platform.PlatformStub
import java.io.File
import java.time.Duration

/** The update check against the platform stand-in, reached as https://community.example (see the surefire settings). */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {

    @get:Rule val releases = TemporaryFolder()
    private var platform: HttpsServer? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun startPlatform() {
        platform = PlatformStub.start(443, releases.root, File("target/platform.p12"), "changeit")
    }

    @After fun stopPlatform() { platform?.stop(0) }

    private fun release(build: Int, force: Boolean = false, minVersion: String = "") {
        File(releases.root, "app-$build.apk").writeText("apk $build")
        File(releases.root, "r$build.properties").writeText(
            "platform=android\nchannel=stable\nversion=1.0.$build\nbuild=$build\nnotes=修复问题\n" +
                "forceUpdate=$force\nminVersion=$minVersion\nfile=app-$build.apk\n"
        )
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(app).clearNextStartedActivities() }

    private fun <T> await(what: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("nothing came from the update check")
    }

    private fun prompt(a: MainActivity, after: AlertDialog? = null): AlertDialog {
        a.bridgeCheck()
        return await { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== after && it.isShowing } }
    }

    private fun MainActivity.bridgeCheck() =
        (shadowOf(findViewById<WebView>(R.id.web)).getJavascriptInterface("NativeApp") as WebBridge).checkUpdate()

    private fun toastAfterCheck(a: MainActivity): String {
        ShadowToast.reset()
        a.bridgeCheck()
        return await { ShadowToast.getTextOfLatestToast() }
    }

    private fun AlertDialog.download() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun AlertDialog.cancelable() = shadowOf(this).isCancelable &&
        getButton(DialogInterface.BUTTON_NEGATIVE).visibility == View.VISIBLE

    @Test
    fun newerBuildIsOfferedAfterFirstLoadAndDownloadEnqueuesApk() {
        release(7)
        val a = launch()
        val web = a.findViewById<WebView>(R.id.web)
        shadowOf(web).webViewClient.onPageFinished(web, "https://forum.example/")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200))
        val dialog = await { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals("1.0.7", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.startsWith("修复问题"))
        assertTrue(dialog.cancelable())
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        dialog.download()
        val request = shadowOf(shadowOf(a.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals(Uri.parse("https://community.example/files/app-7.apk"), request.uri)
        assertEquals("application/vnd.android.package-archive", request.mimeType)
        val gone = Robolectric.buildActivity(MainActivity::class.java).setup()
        gone.get().bridgeCheck()
        gone.pause().stop().destroy()
        prompt(launch())
        assertTrue(ShadowDialog.getShownDialogs().none { (it.context as ContextWrapper).baseContext === gone.get() })
    }

    @Test
    fun forcedOrBelowMinVersionCannotBeCancelled() {
        release(7, force = true)
        val a = launch()
        val forced = prompt(a)
        assertFalse(forced.cancelable())
        release(8, minVersion = "1.0.1")
        assertFalse(prompt(a, forced).cancelable())
    }

    @Test
    fun manualCheckSaysUpToDateOrFailed() {
        release(6)
        val a = launch()
        assertEquals("已是最新版本 v1.0.0", toastAfterCheck(a))
        platform!!.stop(0)
        assertEquals("检查更新失败，请稍后重试", toastAfterCheck(a))
    }

    @Test
    fun installReceiverOpensInstallerOnlyForMatchingSha256() {
        release(7)
        val a = launch()
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        // A device numbers downloads from 1, Robolectric from 0: take 0 so the update gets 1.
        a.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(Uri.parse("https://forum.example/x")))
        fun finish(id: Long, bytes: String) {
            shadowOf(dm.getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
            shadowOf(app.contentResolver).registerInputStream(
                Uri.parse("content://downloads/all_downloads/$id"), bytes.byteInputStream())
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            shadowOf(Looper.getMainLooper()).idle()
        }
        val first = prompt(a)
        first.download()
        finish(1, "apk 7")
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        prompt(a, first).download()
        finish(2, "tampered")
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("安装包校验失败，请重新下载", ShadowToast.getTextOfLatestToast())
    }
}
