/*
 * Holds one optional text for messages tagged app:system, filled from either a UTF-8 JSON
 * payload's content key or a parcel. The parcel carries only that string, written and read in one
 * slot, and CREATOR rebuilds instances through the parcel constructor.
 */
package com.pa.pianai.im

import android.os.Parcel
import android.os.Parcelable

import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent

import java.nio.charset.Charset

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.json.JSONObject

@MessageTag(
    value = "app:system",
    flag = 3 // 存储并计入未读数
)
class SystemMessage() : MessageContent(), AnkoLogger {
    private var _content: String? = null
    val content: String?
        get() = _content

    constructor(data: ByteArray) : this() {
        // Undecodable bytes or invalid JSON are logged and leave content null; a payload without
        // the content key also leaves it null.
        try {
            val jsonStr = String(data, Charset.forName("UTF-8"))
            val jsonObj = JSONObject(jsonStr)

            if (jsonObj.has("content")) {
                _content = jsonObj.optString("content")
            }
        } catch (e: Exception) {
            error { "系统消息解析失败: $e" }
        }
    }

    constructor(parcel: Parcel) : this() {
        _content = parcel.readString()
    }

    companion object CREATOR : Parcelable.Creator<SystemMessage> {
        override fun createFromParcel(parcel: Parcel): SystemMessage {
            return SystemMessage(parcel)
        }

        override fun newArray(size: Int): Array<SystemMessage?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_content)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun encode(): ByteArray {
        return byteArrayOf()
    }
}
