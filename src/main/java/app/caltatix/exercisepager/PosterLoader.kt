package app.caltatix.exercisepager

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Downloads poster bitmaps with `HttpURLConnection` on a small thread pool and keeps the decodes
 * in an [LruCache] sized by byte count. Results are delivered on the main thread.
 */
internal object PosterLoader {
  /**
   * Two threads, so at most two downloads run at once.
   */
  private val executor = Executors.newFixedThreadPool(2)
  private val main = Handler(Looper.getMainLooper())
  /**
   * Capped at 8 MiB of bitmap bytes, not at an entry count.
   */
  private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
    override fun sizeOf(key: String, value: Bitmap) = value.byteCount
  }

  fun load(url: String, headers: Map<String, String>, onLoaded: (Bitmap) -> Unit) {
    // A cache hit calls back synchronously on the caller's thread, before load returns.
    cache[url]?.let {
      onLoaded(it)
      return
    }
    executor.execute {
      val bitmap = runCatching {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
          headers.forEach { (name, value) -> setRequestProperty(name, value) }
          connectTimeout = 10_000
          readTimeout = 10_000
        }
        connection.inputStream.use { BitmapFactory.decodeStream(it) }
      }.getOrNull() ?: return@execute
      cache.put(url, bitmap)
      main.post { onLoaded(bitmap) }
    }
  }
}
