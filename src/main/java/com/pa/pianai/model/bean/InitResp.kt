/*
 * Every field has a default: false flags, updateState zero, and null apkUrl and conversationTips.
 */
package com.pa.pianai.model.bean

data class InitResp(val isRunning: Boolean = false, val payEnabled: Boolean = false,
                    val updateState: Int = 0, val apkUrl: String? = null,
                    val conversationTips: String? = null)
