package com.pa.pianai.app.activity

import android.app.ProgressDialog

object SetChatTargetProgressConfig: (ProgressDialog) -> Unit {
    override fun invoke(dialog: ProgressDialog) {
        dialog.setCancelable(false)
    }
}
