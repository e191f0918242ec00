/*
 * Plain class carrying a pay-enabled flag and three lists of strings.
 */
package com.pa.pianai.model.bean

class PrePayResp (
    val payEnabled: Boolean,
    val payChannels: List<String>,
    val payInfo: List<String>,
    val chargedList: List<String>
)
