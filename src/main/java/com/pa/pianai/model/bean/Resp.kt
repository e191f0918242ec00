/*
 * Carries a status code and a message, each with a default value.
 */
package com.pa.pianai.model.bean

data class Resp (
    val statusCode:Int = 0,
    val message:String = ""
)
