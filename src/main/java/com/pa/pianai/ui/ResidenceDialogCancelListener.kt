package com.pa.pianai.ui

import android.content.DialogInterface

/**
 * Holds no state, so one shared instance serves every dialog.
 */
internal object ResidenceDialogCancelListener: (DialogInterface) -> Unit {
	override fun invoke(dialog: DialogInterface) {
		// No action on cancel
	}
}
