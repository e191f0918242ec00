/*
 * Keeps users in memory keyed by id and picks random users of the gender opposite AppUtils.me.
 * updateOrCreate merges an incoming user with the cached one through a caller-given function, then
 * saves the result in memory and the database.
 */
package com.pa.pianai.model.repository

import com.pa.pianai.model.bean.User
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.DatabaseUtils
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import java.util.Random

object UserRepository : AnkoLogger {

    private val _users = HashMap<Int, User>()

    /**
     * Picks a random user of the gender opposite AppUtils.me's. Throws when me is null; null when no
     * user matches.
     */
    fun get(): User? {
        if (_users.isNotEmpty()) {
            val gender = if (AppUtils.me!!.gender == Gender.Female) Gender.Male else Gender.Female

            val users = _users.values.filter { it.gender == gender }
            if (users.isEmpty()) return null
            Random().nextInt(users.size).run {
                return users.getOrNull(this)
            }
        } else return null
    }

    /**
     * Throws when the map is non-empty and AppUtils.me is null; returns an empty list when nothing
     * matches.
     */
    fun get(count: Int = 1): List<User> {
        val users = arrayListOf<User>()

        if (_users.isNotEmpty()) {
            val gender = if (AppUtils.me!!.gender == Gender.Female) Gender.Male else Gender.Female

            val usersByGender = _users.values.filter { it.gender == gender }
            if (usersByGender.isEmpty()) return users

            val realCount = Math.min(usersByGender.size, count)
            // Picks a wrapping run of realCount indexes from a random start: 5 matches, count 3,
            // start 4 gives 4, 0, 1.
            val randomStart = Random().nextInt(usersByGender.size)
            val randomIndexes: List<Int> = (0 until realCount).map { (it + randomStart) % usersByGender.size }

            // Users come back in list order, not the order of the picked indexes.
            usersByGender.forEachIndexed { index, user ->
                if (randomIndexes.contains(index))
                    users.add(user)
            }
        }

        return users
    }

    fun getById(id: Int): User? {
        // The current user is served from AppUtils.me rather than the map.
        return if (id == AppUtils.me?.id) AppUtils.me else _users[id]
    }

    fun updateOrCreate(user: User, onUpdate: (User, User) -> User?): User {
        user.id?.let { id ->
            (_users[id]?.let { onUpdate(it, user) ?: user } ?: user).run {
                _users[id] = this
                return DatabaseUtils.updateOrCreateUser(this) ?: user
            }
        }
        return user
    }

    fun setHiEnabled(id: Int) {
        // An id missing from the map only logs an error; the database is not touched.
        _users[id]?.run {
            hiEnabled = false
            DatabaseUtils.setHiEnabled(id)
        } ?: error("user $id not found.")
    }
}
