/*
 * Caches comments in memory grouped by moment id, filling the cache from the database through
 * init. Adding a comment also bumps the cached moment's count in MomentRepository.
 */
package com.pa.pianai.model.repository

import com.pa.pianai.model.bean.Comment
import com.pa.pianai.utils.DatabaseUtils

object CommentRepository {
    private val _comments = HashMap<Int, ArrayList<Comment>>()

    fun init() {
        // Once anything is loaded, later init calls do nothing; with an empty database each call
        // queries again.
        if (_comments.isEmpty()) {
            DatabaseUtils.getAllComments().forEach { addToMemory(it) }
        }
    }

    /**
     * Null, not an empty list, for a moment with no cached comments.
     */
    fun getComments(momentId: Int): List<Comment>? {
        return _comments[momentId]
    }

    /**
     * Bumps the cached moment's count and keeps the comment in memory and in the database.
     */
    fun add(comment: Comment) {
        MomentRepository[comment.momentId]?.apply { commentCount++ }
        addToMemory(comment)
        DatabaseUtils.insertComment(comment)
    }

    private fun addToMemory(comment: Comment) {
        _comments.getOrPut(comment.momentId) { arrayListOf() }.add(comment)
    }
}
