/*
 * Links a question id to a user id, both plain integers.
 */
package com.pa.pianai.model.bean

data class QuestionRecord(
    val questionId: Int,
    val userId: Int
)
