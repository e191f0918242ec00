/*
 * Question text keyed by integer id, compared by value as data class.
 */
package com.pa.pianai.model.bean

data class Question(
    val id: Int,
    val question: String
)
