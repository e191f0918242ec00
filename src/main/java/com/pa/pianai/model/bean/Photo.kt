/*
 * Photo record where only id and updatedAt are required; likes, readCount and isLiked are mutable
 * so callers can update them in place.
 */
package com.pa.pianai.model.bean

import java.util.Date

data class Photo(
    val id: Int,
    val userId: Int? = null,
    val width: Int?=null,
    val height: Int?=null,
    val url: String? = null,
    val state: String? = null,
    val user: User? = null,
    var likes: Int = 0,
    var readCount: Int = 0,
    var isLiked: Boolean = false,
    val updatedAt: Date
)
