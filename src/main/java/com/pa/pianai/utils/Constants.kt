package com.pa.pianai.utils

import android.graphics.Color

object Constants {
    /** Sent as the `channel` header, query or form value. */
    const val CHANNEL = "official"
    /** The `extra` form value of the lftPay / macroPayWechat / mustPay orders. */
    const val PAY_EXTRA = ""
    val PRIMARY_COLOR = Color.parseColor("#FF4F81")
}
