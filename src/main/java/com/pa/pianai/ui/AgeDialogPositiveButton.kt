/*
 * Click handler for the OK button that AgeDialogBuilder adds to the age dialog.
 */
package com.pa.pianai.ui

import android.content.DialogInterface

object AgeDialogPositiveButton : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {

    }
}
