/*
 * Payment reply with string status, error code and message; info may be null.
 */
package com.pa.pianai.model.bean

data class MustPayResp(
    val status: String,
    val errorCode: String,
    val msg: String,
    val info: MustPayInfo?
)
