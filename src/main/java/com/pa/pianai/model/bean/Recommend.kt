/*
 * Groups one user with a list of questions from this same package.
 */
package com.pa.pianai.model.bean

data class Recommend(
    val user: User,
    val questions: List<com.pa.pianai.model.bean.Question>
)
