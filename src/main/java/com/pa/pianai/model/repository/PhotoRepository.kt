/*
 * Holds photos in memory, bucketed by owner user id, with lookup by photo id scanning every
 * bucket. updateOrCreate replaces a same-id photo in its owner's list or appends it, creating the
 * list on first use.
 */
package com.pa.pianai.model.repository

import com.pa.pianai.model.bean.Photo
import org.jetbrains.anko.AnkoLogger

object PhotoRepository : AnkoLogger {

    //key:user id, value: photos
    private val _photos = HashMap<Int, ArrayList<Photo>>()

    operator fun get(id: Int): Photo? {
        for (list in _photos.values) {
            // The first match in map iteration order wins; null when absent everywhere.
            val photo = list.firstOrNull { it.id == id }
            if (photo != null) return photo
        }
        return null
    }

    fun getByUserId(id: Int): List<Photo>? {
        return _photos[id]
    }

    fun updateOrCreate(photo: Photo): Photo? {
        // Photos with a null userId are not stored and yield null; otherwise the same photo is
        // returned.
        return photo.userId?.let { userId ->
            if (_photos.containsKey(userId)) {
                _photos[userId]?.apply {
                    val index = indexOfFirst { it.id == photo.id }
                    if (index < 0) {
                        add(photo)
                    } else {
                        this[index] = photo
                    }
                }
            } else {
                _photos[userId] = arrayListOf(photo)
            }
            photo
        }
    }

    fun delete(photo: Photo) {
        photo.userId?.run {
            _photos[this]?.removeAll { it.id == photo.id }
        }
    }
}
