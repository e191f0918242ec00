/*
 * Payment result; openType defaults to 0 and headers to null when omitted.
 */
package com.pa.pianai.model.bean

data class PayResp(
    val status: Int,
    val message: String?,
    val orderNo: String?,

    val openType: Int = 0,
    val url: String?,
    val headers: Map<String, String>? = null
)
