// Stand-in for the IM lib (RongCloud-style IMLib 2.x API; not served by any registry): an image message ("RC:ImgMsg").
package io.rong.message

import android.net.Uri
import android.os.Parcel
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent
import org.json.JSONObject

@MessageTag(value = "RC:ImgMsg", flag = MessageTag.ISCOUNTED)
class ImageMessage() : MessageContent() {
    var thumUri: Uri? = null
    var localUri: Uri? = null
    var remoteUri: Uri? = null

    /** Decodes `{"imageUri": …, "thumUri": …}`; a missing thumbnail falls back to the image. */
    constructor(data: ByteArray) : this() {
        val json = JSONObject(String(data, Charsets.UTF_8))
        remoteUri = json.optString("imageUri", "").takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
        thumUri = json.optString("thumUri", "").takeIf { it.isNotEmpty() }?.let { Uri.parse(it) } ?: remoteUri
    }

    /** The image itself: remote, else local. */
    val mediaUrl: Uri? get() = remoteUri ?: localUri

    override fun encode(): ByteArray {
        val json = JSONObject()
        mediaUrl?.let { json.put("imageUri", it.toString()) }
        thumUri?.let { json.put("thumUri", it.toString()) }
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(thumUri, 0)
        dest.writeParcelable(localUri, 0)
        dest.writeParcelable(remoteUri, 0)
    }

    companion object {
        @JvmStatic
        fun obtain(thumUri: Uri?, localUri: Uri?): ImageMessage =
                ImageMessage().apply { this.thumUri = thumUri; this.localUri = localUri }
    }
}
