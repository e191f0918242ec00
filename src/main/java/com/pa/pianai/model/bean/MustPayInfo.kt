/*
 * Holds the prepay identifier string returned for a payment request.
 */
package com.pa.pianai.model.bean

data class MustPayInfo(
val prepay_id: String
)
