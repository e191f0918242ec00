/*
 * Builds the entry screen: a launch image fills the whole view, and a login button sits near the
 * bottom. Tapping the button opens LoginActivity and finishes EnterActivity, so going back from
 * login does not return here.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.RelativeLayout

import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.app.activity.EnterActivity
import com.pa.pianai.app.activity.LoginActivity

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

class EnterActivityUI : AnkoComponent<EnterActivity> {
    override fun createView(ui: AnkoContext<EnterActivity>) = with(ui) {
        relativeLayout {
            imageView {
                // CENTER_CROP scales the image to cover the whole screen and crops the overflow
                // instead of letterboxing.
                scaleType = ImageView.ScaleType.CENTER_CROP
                imageResource = R.mipmap.img_launch

            }.lparams(width = matchParent, height = matchParent)

            textView {
                text = "登录"
                textSize = 18f
                textColor = Color.WHITE
                backgroundResource = R.drawable.btn_register_bg_solid
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                verticalPadding = dip(12)

                // throttleFirst ignores further taps for one second, so a double tap cannot start
                // LoginActivity twice.
                clicks()
                        .throttleFirst(1, TimeUnit.SECONDS)
                        .subscribe {
                            startActivity<LoginActivity>()
                            owner.finish()
                        }

            }.lparams(width = matchParent, height = wrapContent) {
                // The button sits 40dp above the bottom with 20dp on each side, over the launch
                // image.
                bottomMargin = dip(40)
                horizontalMargin = dip(20)
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

            }

        }
    }
}
