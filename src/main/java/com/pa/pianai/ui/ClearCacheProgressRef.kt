/*
 * Makes a progress dialog non-cancellable, so the user cannot dismiss it.
 */
package com.pa.pianai.ui

import android.app.ProgressDialog

object ClearCacheProgressRef : (ProgressDialog) -> Unit {

    override fun invoke(progress: ProgressDialog) {
        progress.setCancelable(false)
    }

}
