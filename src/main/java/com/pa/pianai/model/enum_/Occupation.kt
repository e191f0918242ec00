/*
 * Occupation enum whose only constant is None.
 */
package com.pa.pianai.model.enum_

enum class Occupation {
    None
}
