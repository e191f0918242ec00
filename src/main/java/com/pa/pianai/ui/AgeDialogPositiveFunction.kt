/*
 * OK-button action for the age dialog; its body performs no work.
 */
package com.pa.pianai.ui

import android.content.DialogInterface

object AgeDialogPositiveFunction : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {

    }

}
