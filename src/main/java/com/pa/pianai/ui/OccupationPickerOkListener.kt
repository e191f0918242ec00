package com.pa.pianai.ui

import android.content.DialogInterface

/**
 * Used as the OK handler, so OK only closes the dialog.
 */
object OccupationPickerOkListener: (DialogInterface) -> Unit{
    override fun invoke(dialog: DialogInterface) {
        // The picker applies the selection as soon as an item is chosen
    }
}
