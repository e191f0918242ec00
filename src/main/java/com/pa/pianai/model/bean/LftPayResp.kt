/*
 * Pairs a string status with a payUrl that may be null.
 */
package com.pa.pianai.model.bean

data class LftPayResp(val status: String, val payUrl: String?)
