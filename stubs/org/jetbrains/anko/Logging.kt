// Stand-in for Anko (not served by any registry): AnkoLogger writing to android.util.Log (0.10.x API).
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    val loggerTag: String
        get() = getTag(javaClass)
}

/**
 * Only this Class form is given here. Anko also has AnkoLogger(tag: String), AnkoLogger<T>() and
 * AnkoLogger.wtf, and none of them exist in this stub.
 */
fun AnkoLogger(clazz: Class<*>): AnkoLogger = object : AnkoLogger {
    override val loggerTag = getTag(clazz)
}

fun AnkoLogger.verbose(message: Any?, thr: Throwable? = null) {
    val tag = loggerTag
    if (!Log.isLoggable(tag, Log.VERBOSE)) return
    if (thr != null) Log.v(tag, message?.toString() ?: "null", thr) else Log.v(tag, message?.toString() ?: "null")
}

fun AnkoLogger.debug(message: Any?, thr: Throwable? = null) {
    val tag = loggerTag
    if (!Log.isLoggable(tag, Log.DEBUG)) return
    if (thr != null) Log.d(tag, message?.toString() ?: "null", thr) else Log.d(tag, message?.toString() ?: "null")
}

fun AnkoLogger.info(message: Any?, thr: Throwable? = null) {
    val tag = loggerTag
    if (!Log.isLoggable(tag, Log.INFO)) return
    if (thr != null) Log.i(tag, message?.toString() ?: "null", thr) else Log.i(tag, message?.toString() ?: "null")
}

fun AnkoLogger.warn(message: Any?, thr: Throwable? = null) {
    val tag = loggerTag
    if (!Log.isLoggable(tag, Log.WARN)) return
    if (thr != null) Log.w(tag, message?.toString() ?: "null", thr) else Log.w(tag, message?.toString() ?: "null")
}

fun AnkoLogger.error(message: Any?, thr: Throwable? = null) {
    val tag = loggerTag
    if (!Log.isLoggable(tag, Log.ERROR)) return
    if (thr != null) Log.e(tag, message?.toString() ?: "null", thr) else Log.e(tag, message?.toString() ?: "null")
}

inline fun AnkoLogger.verbose(message: () -> Any?) {
    val tag = loggerTag
    if (Log.isLoggable(tag, Log.VERBOSE)) Log.v(tag, message()?.toString() ?: "null")
}

inline fun AnkoLogger.debug(message: () -> Any?) {
    val tag = loggerTag
    if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, message()?.toString() ?: "null")
}

inline fun AnkoLogger.info(message: () -> Any?) {
    val tag = loggerTag
    if (Log.isLoggable(tag, Log.INFO)) Log.i(tag, message()?.toString() ?: "null")
}

inline fun AnkoLogger.warn(message: () -> Any?) {
    val tag = loggerTag
    if (Log.isLoggable(tag, Log.WARN)) Log.w(tag, message()?.toString() ?: "null")
}

inline fun AnkoLogger.error(message: () -> Any?) {
    val tag = loggerTag
    if (Log.isLoggable(tag, Log.ERROR)) Log.e(tag, message()?.toString() ?: "null")
}

private fun getTag(clazz: Class<*>): String {
    val tag = clazz.simpleName
    return if (tag.length <= 23) tag else tag.substring(0, 23)
}
