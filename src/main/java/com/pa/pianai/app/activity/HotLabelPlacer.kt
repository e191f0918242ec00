/*
 * Positions the hot-label image relative to the first entry of the item list by giving it new
 * layout params. The short suspension first lets widths and heights read as laid-out values rather
 * than zero.
 */
package com.pa.pianai.app.activity

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import java.util.ArrayList
import kotlinx.coroutines.experimental.delay
import org.jetbrains.anko.dip
import org.jetbrains.anko._RelativeLayout

// Waits briefly so the items are measured, then centers the hot label over the first item.
internal suspend fun placeHotLabel(layout: _RelativeLayout,
                                   hotLabel: ImageView,
                                   itemList: ArrayList<*>) {
    delay(10)
    var i = 0
    itemList.forEach {
        val item = it as View
        // Only the first item, where the counter is still 0, moves the label; later items only
        // advance the counter.
        if (i++ == 0) {
            hotLabel.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // Example: an item 200 wide and a label 40 wide give a left margin of 100 - 20 =
                // 80, which centres the label horizontally on the item.
                leftMargin = item.width / 2 - hotLabel.width / 2
                // This puts the label's vertical centre 20dp below the top of the layout.
                topMargin = layout.dip(20) - hotLabel.height / 2
            }
        }
    }
}
