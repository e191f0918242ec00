/*
 * Supplies the salary dialog's content by passing this builder's data to the wheel view.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.widget.TextView

import com.pa.pianai.model.enum_.Salary

import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

internal class SalaryDialogBuilder(
		val ui: RegisterActivityUI,
		val dataList: List<*>,
		val currentValue: Salary,
		val valueView: TextView
): (AlertBuilder<out DialogInterface>) -> Unit {
	override fun invoke(builder: AlertBuilder<out DialogInterface>) {
		// No buttons are added; the view's listener applies each choice immediately.
		builder.customView(SalaryDialogView(this))
	}
}
