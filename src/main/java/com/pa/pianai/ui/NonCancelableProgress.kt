/*
 * Makes a ProgressDialog impossible for the user to cancel.
 */
package com.pa.pianai.ui

import android.app.ProgressDialog

object NonCancelableProgress : (ProgressDialog) -> Unit {
    override fun invoke(dialog: ProgressDialog) {
        dialog.setCancelable(false)
    }
}
