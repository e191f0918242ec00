/*
 * Holds moments in memory, bucketed by their user's id, so lookup by moment id scans every bucket.
 * updateOrCreate adds the comment count cached in CommentRepository to the moment, then replaces a
 * same-id entry in that user's list or appends it.
 */
package com.pa.pianai.model.repository

import com.pa.pianai.model.bean.Moment
import org.jetbrains.anko.AnkoLogger

object MomentRepository : AnkoLogger {

    //key:user id, value: moments
    private val _moments = HashMap<Int, ArrayList<Moment>>()

    operator fun get(id: Int): Moment? {
        for (list in _moments.values) {
            // Returns the first match in map iteration order; null if no bucket holds the id.
            val moment = list.firstOrNull { it.id == id }
            if (moment != null) return moment
        }
        return null
    }

    fun getByUserId(id: Int): List<Moment>? {
        return _moments[id]
    }

    fun updateOrCreate(moment: Moment): Moment? {
        // Stores nothing and returns null when the user has no id; otherwise adds to the incoming
        // count, so count 2 with 3 cached comments becomes 5.
        return moment.user.id?.let { userId ->
            moment.commentCount += CommentRepository.getComments(moment.id)?.size ?: 0
            if (_moments.containsKey(userId)) {
                _moments[userId]?.apply {
                    val index = indexOfFirst { it.id == moment.id }
                    if (index < 0) {
                        add(moment)
                    } else {
                        this[index] = moment
                    }
                }
            } else {
                _moments[userId] = arrayListOf(moment)
            }
            moment
        }
    }

    /**
     * Removes every same-id moment from the user's bucket; a null user id or missing bucket does
     * nothing.
     */
    fun delete(moment: Moment) {
        moment.user.id?.run {
            _moments[this]?.removeAll { it.id == moment.id }
        }
    }
}
