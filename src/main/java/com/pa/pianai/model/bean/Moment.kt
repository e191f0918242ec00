/*
 * Describes a posted moment; lollipop, likes, commentCount, isOwn and isLiked are var for in-place
 * updates, and state defaults to CHECKED.
 */
package com.pa.pianai.model.bean

import java.util.Date

data class Moment(val id: Int, val text: String, val video: Video, val user: User, val time: Date,
                  var lollipop: Int = 0, var likes: Int = 0, val cost: Int = 0,
                  var isOwn: Boolean = false, var isLiked: Boolean = false, var commentCount: Int = 0,
        val state: String = "CHECKED")
