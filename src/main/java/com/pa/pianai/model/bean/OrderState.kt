/*
 * Wraps a single order state string, compared by value as a data class.
 */
package com.pa.pianai.model.bean

data class OrderState(
    val state: String
)
