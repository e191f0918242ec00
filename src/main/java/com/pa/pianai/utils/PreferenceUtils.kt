/*
 * Keeps the app's settings and small records as Gson JSON strings in one private SharedPreferences
 * file, one key per property. Every getter re-reads and parses its key on each access, and every
 * setter either serializes the value or removes the key when given null. All reads and writes go
 * through the same two helpers, so nothing is cached in memory between calls.
 */
package com.pa.pianai.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pa.pianai.model.bean.Token
import com.pa.pianai.model.bean.User
import java.util.Date
import java.util.LinkedList

/** The app's stored settings and small records, kept in SharedPreferences as JSON. */
object PreferenceUtils {
    private val gson = Gson()
    /**
     * The preferences are fetched again on every access, so AppUtils.context must be set before
     * any property is used; otherwise the !! throws.
     */
    private val prefs: SharedPreferences
        get() = AppUtils.context!!.getSharedPreferences("pianai", Context.MODE_PRIVATE)

    private fun <T> read(key: String, type: java.lang.reflect.Type): T? =
            prefs.getString(key, null)?.let { gson.fromJson<T>(it, type) }

    private fun write(key: String, value: Any?) {
        // apply() saves asynchronously, and a null value deletes the key, so a later read returns
        // null rather than a stored JSON null.
        prefs.edit().apply { if (value == null) remove(key) else putString(key, gson.toJson(value)) }.apply()
    }

    var token: Token?
        get() = read("token", Token::class.java)
        set(value) = write("token", value)

    var freeMessageDate: Date?
        get() = read("freeMessageDate", Date::class.java)
        set(value) = write("freeMessageDate", value)

    var recommendDate: Date?
        get() = read("recommendDate", Date::class.java)
        set(value) = write("recommendDate", value)

    var notifiable: Boolean?
        get() = read("notifiable", Boolean::class.java)
        set(value) = write("notifiable", value)

    var sounds: Boolean?
        get() = read("sounds", Boolean::class.java)
        set(value) = write("sounds", value)

    var openRedEnvelopeTime: Date?
        get() = read("openRedEnvelopeTime", Date::class.java)
        set(value) = write("openRedEnvelopeTime", value)

    /**
     * The TypeToken carries the element type so Gson rebuilds Int elements rather than its default
     * numbers.
     */
    var openedRedEnvelopeList: List<Int>?
        get() = read("openedRedEnvelopeList", object : TypeToken<List<Int>>() {}.type)
        set(value) = write("openedRedEnvelopeList", value)

    /** Users who visited, oldest first. */
    val visitors: LinkedList<User>
        get() = read("visitors", object : TypeToken<LinkedList<User>>() {}.type) ?: LinkedList()

    fun addVisitor(user: User) {
        // Any earlier entry with the same id is dropped before appending, so a returning visitor
        // moves to the end and appears once; the list is never trimmed.
        write("visitors", visitors.apply { removeAll { it.id == user.id }; add(user) })
    }
}
