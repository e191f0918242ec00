/*
 * Carries a list of target strings as a data class with field-wise equality.
 */
package com.pa.pianai.model.bean

data class Hi(val targetList: List<String>)
