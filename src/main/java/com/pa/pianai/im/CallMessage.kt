/*
 * Carries a video-call invitation URL as RongIM message content tagged "app:VideoCall". The byte
 * constructor reads the URL from UTF-8 JSON. The Parcel constructor and writeToParcel move it
 * across Android parcels as one string.
 */
package com.pa.pianai.im

import android.os.Parcel
import android.os.Parcelable
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.json.JSONObject
import java.nio.charset.Charset

@MessageTag(flag = 0, value = "app:VideoCall")
class CallMessage : MessageContent, AnkoLogger {
    var url: String? = null
        private set

    /**
     * Any parse failure, such as bytes that aren't a JSON object, is logged and leaves url null. A
     * JSON object without a "url" key also leaves it null.
     */
    constructor(data: ByteArray) {
        try {
            val jsonStr = String(data, Charset.forName("UTF-8"))
            val json = JSONObject(jsonStr)
            if (json.has("url")) {
                this.url = json.optString("url")
            }
        } catch (e: Exception) {
            error { "通话消息解析失败: $e" }
        }
    }

    constructor(`in`: Parcel) {
        url = `in`.readString()
    }

    constructor() {}

    override fun encode(): ByteArray {
        return ByteArray(0)
    }

    override fun describeContents(): Int {
        return 1
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(url)
    }

    /**
     * The companion is named CREATOR so it appears as the static CREATOR field that Android's
     * Parcelable mechanism looks up. createFromParcel reads back the single string that
     * writeToParcel wrote.
     */
    companion object CREATOR : Parcelable.Creator<CallMessage> {
        override fun createFromParcel(`in`: Parcel): CallMessage {
            return CallMessage(`in`)
        }

        override fun newArray(size: Int): Array<CallMessage?> {
            return arrayOfNulls(size)
        }
    }
}
