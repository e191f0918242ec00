/*
 * On OK, looks up the chosen city in areaList and writes it to the user info and the shown text.
 */
package com.pa.pianai.ui

import android.content.DialogInterface

internal class ResidenceDialogOkListener(private val builder: ResidenceDialogBuilder): (DialogInterface) -> Unit {
	override fun invoke(dialog: DialogInterface) {
		// The settled province, whose cities the city wheel holds.
		val provinceId = builder.province.element?.selectedItemPosition
		val cityId = builder.city.element?.currentItemPosition
		provinceId ?: return
		val area = builder.areaList[provinceId]
		// If there is no city wheel, the fallback label is stored instead of a city.
		builder.ui._userInfo.residence = cityId?.let { area.cities[it] } ?: "其它"
		builder.valueView.text = builder.ui._userInfo.residence
	}
}
