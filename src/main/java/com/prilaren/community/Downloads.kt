package com.prilaren.community

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.URLUtil

/** 文件下载交给系统 DownloadManager；base64 图片写入相册。 */
object Downloads {

    /** @return the DownloadManager id, or null when the URL can't be downloaded or is refused. */
    fun enqueue(context: Context, url: String, filename: String?, mime: String?, userAgent: String?): Long? =
        runCatching {
            val name = filename?.takeIf { it.isNotBlank() } ?: URLUtil.guessFileName(url, null, mime)
            // Request throws for anything but http(s) URLs.
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            if (mime != null) request.setMimeType(mime)
            if (!userAgent.isNullOrBlank()) request.addRequestHeader("User-Agent", userAgent)
            CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
            (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        }.getOrNull()

    /** Writes a base64 payload (with or without a data: prefix) into the pictures. */
    fun saveImage(context: Context, name: String, mime: String, data: String): Boolean = runCatching {
        val bytes = Base64.decode(data.substringAfter("base64,"), Base64.DEFAULT)
        if (bytes.isEmpty()) return false
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
        true
    }.getOrDefault(false)
}
