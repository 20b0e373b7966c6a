/*
 * Checks a release endpoint on a single background thread, parses its JSON item into a Release,
 * and on the UI thread shows a dialog when that build is newer than the installed one. Accepting
 * the dialog enqueues a DownloadManager download and saves its id and expected SHA-256 in private
 * shared preferences. InstallReceiver reads those entries back on the completion broadcast,
 * ignores other downloads, checks the status and digest, and then launches the package installer.
 * The saved entries are the only link between download and receiver, so each id is handled at most
 * once.
 */
package com.prilaren.community

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * OTA auto-update.
 *
 * Fetches the latest release from the platform, prompts the user when a newer
 * build exists, downloads the APK with Android DownloadManager and, on
 * completion, hands it to the package installer.
 */
object Updater {

    /**
     * Only a remote build strictly greater than this version code triggers the prompt.
     */
    private const val LOCAL_BUILD = BuildConfig.VERSION_CODE

    private const val PREFS = "prilaren.update"
    /**
     * The saved id is overwritten by every new enqueue, so only the most recent download ever
     * reaches the installer.
     */
    private const val KEY_DOWNLOAD_ID = "download_id"
    private const val KEY_SHA256 = "download_sha256"

    /**
     * Missing JSON fields fall back to empty strings, zero or false, so a reply with only a
     * downloadUrl still produces a Release.
     */
    data class Release(
        val version: String,
        val build: Int,
        val url: String,
        val notes: String,
        val force: Boolean,
        val minVersion: String,
        val size: Long,
        val sha256: String
    )

    /**
     * With a single worker, concurrent check calls fetch one after another and never in parallel.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    /** Check the platform and prompt if a newer app exists. */
    fun check(activity: Activity, manual: Boolean) {
        io.execute {
            // Any exception, such as a network, JSON or malformed-URL error, becomes null, just
            // like a non-200 reply. A manual check then shows a failure toast, and an automatic
            // one stays silent.
            val release = runCatching { fetch(activity) }.getOrNull()
            activity.runOnUiThread {
                if (release == null) {
                    if (manual) {
                        toast(activity, "检查更新失败，请稍后重试")
                    }
                    return@runOnUiThread
                }
                if (release.build > LOCAL_BUILD) {
                    // The activity may have gone during the fetch; a dialog needs its window.
                    if (!activity.isFinishing && !activity.isDestroyed) prompt(activity, release)
                } else if (manual) {
                    toast(activity, "已是最新版本 v${BuildConfig.VERSION_NAME}")
                }
            }
        }
    }

    private fun fetch(activity: Activity): Release? {
        val base = BuildConfig.APP_URL.trimEnd('/')
        val path = "/api/v1/app/latest?platform=android&channel=stable"
        val url = if (base.isNotEmpty()) base + path else path
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "PrilaRenApp/${BuildConfig.VERSION_NAME}")
        return try {
            // An early return here still runs the finally block, so the connection is closed.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val obj = JSONObject(body)
            // The reply must wrap the release in a top-level "item" object.
            val item = obj.optJSONObject("item") ?: return null
            val dl = item.optString("downloadUrl")
            // Without a download URL there is nothing to offer.
            if (dl.isBlank()) return null
            Release(
                version = item.optString("version", ""),
                build = item.optInt("build", 0),
                url = dl,
                notes = item.optString("notes", ""),
                force = item.optBoolean("forceUpdate", false),
                minVersion = item.optString("minVersion", ""),
                size = item.optLong("fileSize", 0),
                sha256 = item.optString("sha256", ""),
            )
        } finally {
            conn.disconnect()
        }
    }

    private fun prompt(activity: Activity, r: Release) {
        // A minVersion above the running version forces the update. For example, running "1.9"
        // against minVersion "1.10" gives true.
        val force = r.force || isBelowMin(BuildConfig.VERSION_NAME, r.minVersion)
        val msg = (if (r.notes.isNotBlank()) r.notes else "") +
            (if (r.size > 0) "\n\n大小：${fmtSize(r.size)}" else "")
        val builder = AlertDialog.Builder(activity)
            .setTitle(r.version)
            .setMessage(msg)
            .setPositiveButton("立即下载") { _, _ -> download(activity, r) }
            .setCancelable(!force)
        // A forced dialog has no cancel button, and back or outside taps cannot dismiss it.
        if (!force) builder.setNegativeButton(R.string.cancel) { d, _ -> d.dismiss() }
        builder.show()
    }

    /** Download the release's downloadUrl through DownloadManager. */
    private fun download(activity: Activity, r: Release) {
        // Android 8+: installing an APK needs the user to allow "install unknown apps".
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // Returns without enqueuing or saving anything, so nothing downloads until download
            // runs again after the permission is granted.
            toast(activity, "请先允许安装未知应用，再点一次下载")
            // Wrapped in runCatching so a device without this settings screen does not crash.
            runCatching {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                )
            }
            return
        }
        val fileName = "PrilaRen-${r.version}.apk"
        // The platform returns either an absolute URL or a site-relative path;
        // for the latter, prepend the platform url.
        val resolved = if (r.url.startsWith("http")) r.url else BuildConfig.APP_URL.trimEnd('/') + r.url
        val request = DownloadManager.Request(Uri.parse(resolved))
            .setTitle(r.version)
            .setDescription("正在下载更新")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(resolved, null, "application/vnd.android.package-archive")
                    .ifBlank { fileName },
            )
            .setAllowedOverMetered(true)
        // Carry the WebView's cookies for the download host, if any.
        val cookie = CookieManager.getInstance().getCookie(resolved)
        if (cookie != null) request.addRequestHeader("Cookie", cookie)
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = dm.enqueue(request)
        // These values are saved only after a successful enqueue. The hash is trimmed so stray
        // whitespace cannot fail the later comparison.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_DOWNLOAD_ID, id)
            .putString(KEY_SHA256, r.sha256.trim())
            .apply()
        toast(activity, "开始下载，完成后会提示安装")
    }

    /** Wait for the download to finish, then hand off to the package installer. */
    class InstallReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
            val done = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Ignores a missing id (-1) and any download other than the one saved by download.
            if (done <= 0 || prefs.getLong(KEY_DOWNLOAD_ID, -1) != done) return
            val expected = prefs.getString(KEY_SHA256, "").orEmpty()
            // The keys are cleared before any check, so a failed download is not retried, and a
            // repeated broadcast for this id stops at the check above.
            prefs.edit().remove(KEY_DOWNLOAD_ID).remove(KEY_SHA256).apply()
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The return inside use exits onReceive, and use still closes the cursor. The elvis
            // branch fires only when the query itself returns null.
            dm.query(DownloadManager.Query().setFilterById(done))?.use { cur ->
                if (!cur.moveToFirst()) return
                val st = cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                if (cur.getInt(st) != DownloadManager.STATUS_SUCCESSFUL) {
                    toast(context, "更新下载失败")
                    return
                }
            } ?: return
            val uri = dm.getUriForDownloadedFile(done) ?: return
            // A blank expected hash skips verification entirely.
            if (expected.isNotBlank()) {
                val actual = runCatching { sha256Of(context, uri) }.getOrNull()
                // Compared case-insensitively because sha256Of emits lowercase hex. If reading the
                // file fails, that counts as a mismatch, and the download and its file are
                // removed.
                if (actual == null || !actual.equals(expected, ignoreCase = true)) {
                    runCatching { dm.remove(done) }
                    toast(context, "安装包校验失败，请重新下载")
                    return
                }
            }
            install(context, uri)
        }
    }

    /**
     * Streams the file in 8 KB chunks so the APK is never held in memory at once. Returns null
     * when the resolver gives no stream.
     */
    private fun sha256Of(context: Context, uri: Uri): String? =
        context.contentResolver.openInputStream(uri)?.use { input ->
            val md = MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
            // Each byte becomes two lowercase hex digits, giving a 64-character digest.
            md.digest().joinToString("") { "%02x".format(it) }
        }

    /** Launch the native installer for a downloaded APK (content:// URI). */
    fun install(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, and NEW_TASK is required
            // when context is a receiver's rather than an activity's.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: Throwable) {
            toast(context, "没有找到安装器，请到「下载」目录手动安装")
        }
    }

    // ── helpers ──
    private fun isBelowMin(current: String, min: String): Boolean {
        // A blank minVersion never forces an update.
        if (min.isBlank()) return false
        // Parts that do not parse as integers are dropped: "1.2-beta.3" becomes [1, 3].
        fun nums(s: String) = s.split('.').mapNotNull { it.toIntOrNull() }
        val a = nums(current)
        val b = nums(min)
        // Missing parts count as 0, so "1.2" equals "1.2.0", and the first differing part decides
        // the result.
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x < y
        }
        return false
    }

    /**
     * Sizes below 1 MiB use integer KB: 1536 bytes gives "1 KB", and 900 bytes gives "0 KB".
     * 5,242,880 bytes gives "5.0 MB".
     */
    private fun fmtSize(bytes: Long): String =
        if (bytes >= 1024 * 1024) "%.1f MB".format(bytes / 1024.0 / 1024.0) else "${bytes / 1024} KB"

    private fun toast(ctx: Context, msg: String) =
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}
