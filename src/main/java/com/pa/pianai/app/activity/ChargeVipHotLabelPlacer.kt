/*
 * Positions a hot label image over the first item view inside a relative layout after a short
 * suspend, so place must run inside a coroutine.
 */
package com.pa.pianai.app.activity

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import kotlinx.coroutines.experimental.delay
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.wrapContent

class ChargeVipHotLabelPlacer(val layout: _RelativeLayout, val hotLabel: ImageView,
                              val owner: AlertChargeVipDialogContent, val itemList: ArrayList<*>) {

    //获取item元素，然后求出label位置，设置label
    suspend fun place() {
        // Waits 10 ms before reading view widths, since they stay 0 until layout has run.
        delay(10)
        itemList.forEachIndexed { i, v ->
            val view = v as View
            // Only the first item places the label; every later item is ignored, and an empty list
            // places nothing.
            if (i == 0) {
                layout.hotLabel(view)
            }
        }
    }

    fun _RelativeLayout.hotLabel(view: View) {
        hotLabel.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
            // Centers the label on the item: an item 300 px wide and a label 40 px wide give a
            // left margin of 130.
            leftMargin = view.width / 2 - hotLabel.width / 2
            topMargin = dip(20) - hotLabel.height / 2
        }
    }
}
