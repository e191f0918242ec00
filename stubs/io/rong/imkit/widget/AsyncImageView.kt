// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): an ImageView that loads
// a portrait or image Uri (file, content and resource Uris directly, http(s) on a background thread).
package io.rong.imkit.widget

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageView
import java.net.URL

open class AsyncImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    private var wanted: Uri? = null

    /** Shows [uri]; until it is loaded, or when it is null or empty, shows [defaultRes] (0: nothing). */
    fun setResource(uri: Uri?, defaultRes: Int) {
        wanted = uri
        if (defaultRes != 0) setImageResource(defaultRes) else setImageDrawable(null)
        if (uri == null || uri.toString().isEmpty()) return
        when (uri.scheme) {
            "http", "https" -> Thread {
                val bitmap = try {
                    URL(uri.toString()).openStream().use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    null
                }
                if (bitmap != null) post { if (wanted == uri) setImageBitmap(bitmap) }
            }.start()
            else -> setImageURI(uri)
        }
    }
}
