/*
 * Holds one province name together with the list of its city names.
 */
package com.pa.pianai.model.bean

data class Area(val province: String, val cities: List<String>)
