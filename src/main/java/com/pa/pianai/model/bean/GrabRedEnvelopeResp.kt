/*
 * Holds an isExceeded flag and an amount; as a plain class it compares by identity.
 */
package com.pa.pianai.model.bean

class GrabRedEnvelopeResp(val isExceeded: Boolean, val amount: Int)
