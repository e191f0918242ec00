/*
 * Subclasses the imkit AsyncImageView, adding a mutable isBlur flag, while onDraw simply delegates
 * all drawing to the parent.
 */
package com.pa.pianai.im.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

class AsyncImageView(context: Context, attributes: AttributeSet?) : io.rong.imkit.widget.AsyncImageView(context, attributes) {

    var isBlur = false

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
    }
}
