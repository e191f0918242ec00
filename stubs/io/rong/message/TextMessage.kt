// Stand-in for the IM lib (RongCloud-style IMLib 2.x API; not served by any registry): a text message ("RC:TxtMsg").
package io.rong.message

import android.os.Parcel
import android.os.Parcelable
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent
import org.json.JSONObject

@MessageTag(value = "RC:TxtMsg", flag = MessageTag.ISCOUNTED)
class TextMessage() : MessageContent() {
    var content: String = ""
    var extra: String? = null

    /** Decodes `{"content": …, "extra": …}` (UTF-8 JSON). */
    constructor(data: ByteArray) : this() {
        val json = JSONObject(String(data, Charsets.UTF_8))
        content = json.optString("content")
        if (json.has("extra")) extra = json.optString("extra")
    }

    override fun encode(): ByteArray {
        val json = JSONObject().put("content", content)
        extra?.let { json.put("extra", it) }
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(content)
        dest.writeString(extra)
    }

    override fun toString(): String = "TextMessage($content)"

    companion object {
        @JvmStatic
        fun obtain(text: String): TextMessage = TextMessage().apply { content = text }

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextMessage> {
            override fun createFromParcel(p: Parcel) = TextMessage().apply {
                content = p.readString() ?: ""
                extra = p.readString()
            }

            override fun newArray(size: Int) = arrayOfNulls<TextMessage>(size)
        }
    }
}
