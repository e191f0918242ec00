/*
 * Plain class, so instances compare by identity; pairs a name with integer amount.
 */
package com.pa.pianai.model.bean

class OtherRedEnvelopeRecord(
    val name: String,
    val amount: Int
)
