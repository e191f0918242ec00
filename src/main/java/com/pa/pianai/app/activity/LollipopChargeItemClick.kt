/*
 * Click consumer for one entry in a charge item list. It stores its own index as the activity's
 * selected charge index, then repaints every item so that only the selected one shows the "on"
 * background. Every list entry must be a View, or the cast throws.
 */
package com.pa.pianai.app.activity

import android.view.View
import com.pa.pianai.R
import io.reactivex.functions.Consumer
import java.util.ArrayList
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko._LinearLayout

internal class LollipopChargeItemClick<T>(private val index: Int,
                                          private val layout: _LinearLayout,
                                          private val content: ChargeDialogContent,
                                          private val itemList: ArrayList<*>)
    : Consumer<kotlin.Unit> {
    @Throws(Exception::class)
    override fun accept(t: kotlin.Unit) {
        content.activity._chargeIndex = index
        var i = 0
        // Example: index 2 in a list of four views sets the "on" background on the third view and
        // the "off" background on the other three.
        for (it in itemList) {
            (it as View).backgroundResource =
                    if (content.activity._chargeIndex == i++)
                        R.drawable.bg_charge_item_on
                    else
                        R.drawable.bg_charge_item_off
        }
    }
}
