/*
 * Two genders whose toString gives a one-letter code.
 */
package com.pa.pianai.model.enum_

enum class Gender {
    Male {
        override fun toString(): String = "M"
    },
    Female {
        override fun toString(): String = "F"
    },
}
