/*
 * Builds the charge screen from ChargeLollipopFragmentUI and turns a tapped option index of 0, 1
 * or 2 into a code passed to ChargeActivity.prePay. Other indexes, a host that is not a
 * ChargeActivity, or a false AppUtils.payEnabled do nothing.
 */
package com.pa.pianai.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.ui.ChargeLollipopFragmentUI
import com.pa.pianai.utils.AppUtils

import org.jetbrains.anko.AnkoContext

class ChargeLollipopFragment : BaseFragment() {
	private val _ui by lazy {
		ChargeLollipopFragmentUI()
	}

	private val _ankoContext by lazy {
		// Throws if first read before the fragment is attached.
		AnkoContext.create(activity!!, this@ChargeLollipopFragment)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		_ui.onPay {
			pay(it)
		}
		return _ui.createView(_ankoContext)
	}

	private fun pay(index: Int) {
		if (!AppUtils.payEnabled) return
		val activity = activity as? ChargeActivity
		when (index) {
			0 -> activity?.prePay(2012)
			1 -> activity?.prePay(2011)
			2 -> activity?.prePay(2013)
			else -> Unit
		}
	}
}
