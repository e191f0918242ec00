/*
 * Fetches images for BigImageView on a two-thread pool and reports results on the main thread.
 * Both loadImage and prefetch go through fetch. For any scheme other than file, fetch downloads
 * the URI once into a cache file named from the hash of the URI string, then reuses that file. A
 * file URI is read in place. Each load's Future is kept by request id, so cancel and cancelAll can
 * interrupt it.
 */
package com.pa.pianai.app

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.github.piasy.biv.loader.ImageLoader
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** The image loader BigImageView needs: fetches the photo into the cache and hands over the file. */
class PhotoLoader(private val context: Context) : ImageLoader {
    private val client = OkHttpClient()
    private val pool = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    private val tasks = ConcurrentHashMap<Int, Future<*>>()

    private fun cacheFile(uri: Uri) = File(context.cacheDir, "photo-" + uri.toString().hashCode() + ".img")

    private fun fetch(uri: Uri): File {
        val file = cacheFile(uri)
        if (!file.exists()) {
            // Local files are never copied into the cache.
            if (uri.scheme == "file") return File(uri.path)
            client.newCall(Request.Builder().url(uri.toString()).build()).execute().use { response ->
                if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code()}")
                response.body()!!.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            }
        }
        return file
    }

    override fun loadImage(requestId: Int, uri: Uri, callback: ImageLoader.Callback) {
        tasks[requestId] = pool.submit {
            try {
                // Checked before fetch, because fetch creates the file. So a first load reports a
                // cache miss and later loads report a hit.
                val hit = cacheFile(uri).exists()
                main.post { callback.onStart() }
                val file = fetch(uri)
                main.post {
                    if (hit) callback.onCacheHit(requestId, file) else callback.onCacheMiss(requestId, file)
                    callback.onSuccess(file)
                    callback.onFinish()
                }
            } catch (e: Exception) {
                main.post { callback.onFail(e) }
            }
        }
    }

    override fun prefetch(uri: Uri) {
        pool.submit { try { fetch(uri) } catch (e: Exception) { } }
    }

    override fun cancel(requestId: Int) {
        tasks.remove(requestId)?.cancel(true)
    }

    override fun cancelAll() {
        tasks.values.forEach { it.cancel(true) }
        tasks.clear()
    }
}
