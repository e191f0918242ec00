/*
 * Wraps a single token string in a data class for value equality and copying.
 */
package com.pa.pianai.model.bean

data class IMToken(val token: String)
