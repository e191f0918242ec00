/*
 * Holds token fields; authorization joins tokenType and accessToken with one space.
 */
package com.pa.pianai.model.bean

data class Token(
    val tokenType:String,
    val accessToken:String,
    val refreshToken:String,
    val expiresIn:Long
    ) {
    val authorization:String
        get() = "$tokenType $accessToken"

}
