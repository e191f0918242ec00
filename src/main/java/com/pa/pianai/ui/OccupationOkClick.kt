/*
 * Handles the wheel dialog's OK button; the choice is already saved by then.
 */
package com.pa.pianai.ui

import android.content.DialogInterface

object OccupationOkClick : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {

    }
}
