/*
 * Pairs an integer id with the Date at which it expires.
 */
package com.pa.pianai.model.bean

import java.util.Date

data class Vcode(val id:Int, val expiresAt:Date)
