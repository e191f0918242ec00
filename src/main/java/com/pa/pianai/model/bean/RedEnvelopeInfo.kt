/*
 * Pairs a total amount with optional other records, null by default.
 */
package com.pa.pianai.model.bean

data class RedEnvelopeInfo(
    val totalAmount: Int,
    val otherRecords: List<OtherRedEnvelopeRecord>? = null
)
