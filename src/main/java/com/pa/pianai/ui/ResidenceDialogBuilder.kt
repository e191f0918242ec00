/*
 * Sets up an Anko alert for picking a residence. The builder passes itself to the view, which
 * fills the province and city wheel holders, and to the OK listener, which reads those holders
 * back.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.widget.TextView

import com.aigestudio.wheelpicker.WheelPicker
import com.pa.pianai.model.bean.Area

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

internal class ResidenceDialogBuilder(
		val ui: RegisterActivityUI,
		val province: Ref.ObjectRef<WheelPicker?>,
		val areaList: List<Area>,
		val city: Ref.ObjectRef<WheelPicker?>,
		val valueView: TextView
): (AlertBuilder<out DialogInterface>) -> Unit {
	override fun invoke(builder: AlertBuilder<out DialogInterface>) {
		builder.customView(ResidenceDialogView(this))
		builder.positiveButton(android.R.string.ok, ResidenceDialogOkListener(this))
		builder.negativeButton(android.R.string.cancel, ResidenceDialogCancelListener)
	}
}
