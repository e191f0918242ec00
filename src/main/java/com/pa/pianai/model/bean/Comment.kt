/*
 * Represents a comment tied to a moment id, with a nullable user, text and time.
 */
package com.pa.pianai.model.bean

import java.util.Date

data class Comment(val momentId: Int, val user: User?, val content: String, val time: Date)
