/*
 * Carries a single integer status field, whose values are not interpreted here.
 */
package com.pa.pianai.model.bean

data class BlockResp(val status: Int)
