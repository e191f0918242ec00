/*
 * Five ordered salary bands, each overriding toString to return its own range label.
 */
package com.pa.pianai.model.enum_

enum class Salary {
    Lv1 {
        override fun toString(): String = "2000以下"
    },
    Lv2 {
        override fun toString(): String = "2000~5000"
    },
    Lv3 {
        override fun toString(): String = "5000~10000"
    },
    Lv4 {
        override fun toString(): String = "10000~20000"
    },
    Lv5 {
        override fun toString(): String = "20000以上"
    },
}
