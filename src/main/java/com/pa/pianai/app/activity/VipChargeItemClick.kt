/*
 * Click consumer for one entry in the VIP charge list of an AlertChargeVipDialogContent. It writes
 * its index into the activity's selected charge index and repaints all items, so the tapped item
 * shows the "on" background and the rest show "off".
 */
package com.pa.pianai.app.activity

import android.view.View
import com.pa.pianai.R
import io.reactivex.functions.Consumer
import java.util.ArrayList
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko._LinearLayout

internal class VipChargeItemClick<T>(private val index: Int,
                                      private val layout: _LinearLayout,
                                      private val content: AlertChargeVipDialogContent,
                                      private val itemList: ArrayList<*>)
    : Consumer<kotlin.Unit> {
    @Throws(Exception::class)
    override fun accept(t: kotlin.Unit) {
        content.activity._chargeIndex = index
        var i = 0
        for (it in itemList) {
            (it as View).backgroundResource =
                    if (content.activity._chargeIndex == i++)
                        R.drawable.bg_charge_item_on
                    else
                        R.drawable.bg_charge_item_off
        }
    }
}
