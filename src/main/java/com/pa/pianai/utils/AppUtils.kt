/*
 * Holds process-wide app state and a relative-time formatter. init must run before context is
 * read, because the lateinit reference throws otherwise. The reference is weak, so context can
 * still become null later. The token is read from memory first and falls back to PreferenceUtils,
 * while writes go to both. Lock state is not stored as a flag; it is derived from a saved date
 * compared with the start of today.
 */
package com.pa.pianai.utils

import android.content.Context
import com.pa.pianai.im.IM
import com.pa.pianai.model.bean.Token
import com.pa.pianai.model.bean.User
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.jetbrains.anko.AnkoLogger

object AppUtils : AnkoLogger {
    private lateinit var _contextRef: WeakReference<Context>
    val context: Context?
        get() = _contextRef.get()

    var me: User? = null
    var conversionTips: String? = null

    private var cachedToken: Token? = null
    /**
     * A null cache always defers to PreferenceUtils.token, so whatever is stored there decides the
     * value when the token is cleared or was never set.
     */
    var token: Token?
        get() = cachedToken ?: PreferenceUtils.token
        set(value) {
            PreferenceUtils.token = value
            cachedToken = value
        }

    var isLocked: Boolean
        get() {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            // Formatting and then parsing cuts the current time down to midnight today, so a date
            // the setter stored earlier today is still after it, and the lock holds until the day
            // ends.
            val today = dateFormat.parse(dateFormat.format(Date()))
            val freeDate = PreferenceUtils.freeMessageDate
            return (freeDate?.after(today) ?: false) && IM.onMessageLocked != null
        }
        set(value) {
            // Storing the current time makes the lock expire on its own at the next midnight, and
            // false removes the date.
            PreferenceUtils.freeMessageDate = if (value) Date() else null
        }


    var payEnabled = true


    fun init(ctx: Context) {
        _contextRef = WeakReference(ctx)
    }


    /** Formats the time elapsed since [date] as relative text (years, months, days, hours, minutes). */
    fun dateToText(date: Date): String {
        val calendar = Calendar.getInstance(Locale.CHINA)
        val nowYear = calendar[Calendar.YEAR]
        val nowMonth = calendar[Calendar.MONTH]
        val nowDay = calendar[Calendar.DATE]
        val nowHour = calendar[Calendar.HOUR_OF_DAY]
        val nowMinute = calendar[Calendar.MINUTE]

        // This is taken before calendar is reset to date below, so a future date gives negative
        // minutes and ends in 刚刚.
        val minutes = (calendar.time.time - date.time) / 1000 / 60

        calendar.time = date
        var year = nowYear - calendar[Calendar.YEAR]
        var month = nowMonth - calendar[Calendar.MONTH]
        val day = nowDay - calendar[Calendar.DATE]

        // These are per-field differences, so borrowing is manual. For example, year=1 and
        // month=-2 give 12-2 = 10 months, which then get the same day correction as months within
        // one year. For the same month, an earlier day-of-month still in the future means the full
        // year has not elapsed.
        if (year > 0 && (month < 0 || (month == 0 && day < 0))) {
            year -= 1
            month += 12
        }
        if (year > 0) {
            return "${year}年前"
        } else {
            if (month > 0) {
                if (day >= 0)
                    return "${month}个月前"
                else {
                    // One month apart with an earlier day-of-month is less than a full month, so
                    // the result comes from elapsed time instead: for example, 20 days gives hours
                    // 480 and 20天前.
                    return if (month - 1 != 0) "${month - 1}个月前" else {
                        val hours = minutes / 60

                        if (hours >= 24) {
                            val days = hours / 24
                            "${days}天前"
                        } else if (hours > 0)
                            "${hours}小时前"
                        else if (minutes >= 3)
                            "${minutes}分钟前"
                        else
                            "刚刚"
                    }
                }
            } else {

                // Without a whole month, the output comes from minutes alone: 150 minutes gives
                // hours 2 and 2小时前, and under 3 minutes gives 刚刚.
                val hours = minutes / 60

                if (hours >= 24) {
                    val days = hours / 24
                    return "${days}天前"
                } else if (hours > 0)
                    return "${hours}小时前"
                else if (minutes >= 3)
                    return "${minutes}分钟前"
                else
                    return "刚刚"
            }

        }

    }

}
