/*
 * Wraps the local SQLite store behind DatabaseHelper for cached user profiles and locally saved
 * comments. init must be called first, because until then _helper is null and every call is
 * skipped: lookups return null, getAllComments returns an empty list and writes are dropped. Each
 * method runs its queries inside the helper's use block. Comment times are written and read back
 * as text with the same seconds-precision pattern.
 */
package com.pa.pianai.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import com.pa.pianai.database.DatabaseHelper
import com.pa.pianai.model.bean.Comment
import com.pa.pianai.model.bean.User
import io.rong.imlib.model.UserInfo
import java.text.SimpleDateFormat
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

object DatabaseUtils : AnkoLogger {
    @SuppressLint("StaticFieldLeak")
    private var _helper: DatabaseHelper? = null

    fun init(context: Context, name: String) {
        _helper = DatabaseHelper(context, name)
    }

    fun getUserInfo(id: Int): UserInfo? {
        return _helper?.use {
            select("user")
                    .whereArgs("id = $id")
                    .exec {
                        if (moveToFirst()) {
                            // Reads the name and avatar by column positions 1 and 2, and a missing
                            // avatar becomes Uri.EMPTY rather than null.
                            UserInfo(id.toString(), getString(1), if (getString(2) != null) Uri.parse(getString(2)) else Uri.EMPTY)
                        } else {
                            null
                        }
                    }
        }
    }

    fun updateOrCreateUser(user: User): User {
        _helper?.use {
            select("user")
                    .whereArgs("id = ${user.id}")
                    .exec {
                        if (moveToFirst()) {
                            // An existing row keeps its stored hi_enabled: the value is copied
                            // into user and left out of the update, so profile refreshes never
                            // reset it.
                            user.hiEnabled = getInt(4) != 0
                            update("user",
                                    "name" to user.name,
                                    "avatar" to user.avatar,
                                    "cover" to user.cover
                            ).whereArgs("id = ${user.id}")
                                    .exec()
                        } else {
                            // A user without an id matches no row and is skipped here, but it is
                            // still returned unchanged.
                            user.id?.run {
                                insert("user",
                                        "id" to user.id,
                                        "name" to user.name,
                                        "avatar" to user.avatar,
                                        "cover" to user.cover,
                                        "hi_enabled" to user.hiEnabled
                                )

                            }
                        }
                    }
        }
        return user
    }

    fun setHiEnabled(id: Int, enabled: Boolean = false) {
        _helper?.use {
            // Stored as 1 or 0 to match the nonzero check updateOrCreateUser uses when reading it
            // back; if there is no row, nothing is created.
            update("user", "hi_enabled" to if (enabled) 1 else 0
            ).whereArgs("id = $id")
                    .exec()
        }
    }

    fun insertComment(comment: Comment) {
        _helper?.use {
            insert("comment",
                    "moment_id" to comment.momentId,
                    "content" to comment.content,
                    "time" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(comment.time)
            )
        }
    }

    fun getAllComments(): List<Comment> {
        val result = ArrayList<Comment>()
        _helper?.use {
            select("comment")
                    .exec {
                        if (moveToFirst()) {
                            do {
                                // Every comment is attributed to AppUtils.me as it is at read
                                // time, and a time text that does not match the pattern makes
                                // parse throw ParseException.
                                result.add(Comment(
                                        getInt(0),
                                        AppUtils.me,
                                        getString(1),
                                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(getString(2))
                                ))
                            } while (moveToNext())
                        }
                    }
        }
        return result
    }
}
