package com.pa.pianai.model.bean

import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.model.enum_.Salary
import java.util.Date

/**
 * Data class, so equals, hashCode, copy and toString cover only the constructor properties; the
 * vars among them can change after creation.
 */
data class User(val id: Int? = null,
                val name: String? = null,
                val avatar: String? = null,
                val cover: String? = null,
                val gender: Gender = Gender.Male,
                val age: Int? = null,
                var residence: String? = null,
                val occupation: String? = null,
                val salary: Salary = Salary.Lv2,
                val height: Int? = null,
                val autograph: String? = null,
                val mobile: String? = null,
                val authState: Int = 0,
                val authId: Int? = null,
                val authVideo: String? = null,
                val authVoice: String? = null,
                var photos: List<Photo> = emptyList(),
                var moments: List<Moment> = emptyList(),
                val vipState: Int = 0,
                var lollipop: Int = 0,
                val imToken: IMToken? = null,
                val qq: String? = null,
                var wx: String? = null,
                var mobileState: Int = 0,
                val qqState: Int = 0,
                var wxState: Int = 0,
                var channel: String? = null,
                var chatTargets: List<String> = emptyList(),
                var chatCount: Int = 0,
                var state: Int = 0,
                var photoCount: Int = 0,
                var momentCount: Int = 0,
                val updatedAt: Date? = null) {

    /**
     * These two are declared in the body, so they are left out of equals, hashCode, copy and
     * toString, and a copied User starts again with null and true.
     */
    var distance: Float? = null
    var hiEnabled: Boolean = true

    // Residence is "province city"; prefer the city part
    val city: String
        get() {
            // A null residence falls back to "其它"; otherwise the string is split on single spaces,
            // so "Guangdong Shenzhen" gives "Shenzhen", "Beijing" gives "Beijing", and any part
            // after the second is ignored.
            val parts = residence?.split(" ") ?: return "其它"
            if (parts.count() > 1) {
                return parts[1]
            } else if (parts.count() > 0) {
                return parts[0]
            } else {
                return "其它"
            }
        }

    /**
     * Weights add up to 150 (10+50+20+30+10+20+10) and are rescaled to 0..100.
     */
    val completionRate: Int get() {
        var rate = 0
        if (name?.isNotEmpty() ?: false) {
            rate += 10
        }
        if (avatar?.isNotEmpty() ?: false) {
            rate += 50
        }
        if (age != null) {
            rate += 20
        }
        if (residence?.isNotEmpty() ?: false) {
            rate += 30
        }
        if (occupation?.isNotEmpty() ?: false) {
            rate += 10
        }
        if (height != null) {
            rate += 20
        }
        if (autograph?.isNotEmpty() ?: false) {
            rate += 10
        }
        // Integer division truncates: name, avatar and age give 80, and 80*100/150 = 53.
        return (rate * 100 / 150)
    }

    /**
     * Any nonzero state counts as visible, not just 1; the same holds for the QQ and WeChat checks
     * below.
     */
    val mobileVisible: Boolean get() {
        return mobileState != 0
    }

    fun getQqVisible(): Boolean {
        return qqState != 0
    }

    val wxVisible: Boolean get() {
        return wxState != 0
    }

    /**
     * True when either count is positive; lollipop is a var, so the result can change on the same
     * instance.
     */
    fun isCharged(): Boolean {
        return (vipState > 0) || (lollipop > 0)
    }

}
