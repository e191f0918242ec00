package com.pa.pianai.ui

import android.graphics.Color
import android.os.Build
import android.view.Gravity

import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.app.activity.AboutActivity
import com.pa.pianai.utils.DimenUtils

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.*

class AboutActivityUI : AnkoComponent<AboutActivity>{
    // The outer vertical layout is the activity's root view.
    override fun createView(ui: AnkoContext<AboutActivity>) = with(ui) {
        verticalLayout {
            verticalLayout {
                backgroundResource = R.drawable.bg_primary

                //状态栏
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                    frameLayout{
                    }.lparams(width = matchParent, height = DimenUtils.statusBarHeight)
                }

                //头部
                relativeLayout {
                    imageView {
                        padding = dip(3)
                        imageResource = R.mipmap.ic_arrow_left
                        // throttleFirst drops further taps for one second, so a quick double tap
                        // calls finish once.
                        clicks().throttleFirst(1,TimeUnit.SECONDS).subscribe {ui.owner.finish()}
                    }.lparams{
                        leftMargin = dip(10)
                        centerVertically()
                    }
                    textView("关于我们"){
                        textColor = Color.WHITE
                        textSize = 18f
                    }.lparams{
                        centerInParent()
                    }
                }.lparams(width = matchParent, height = dip(45))
            }.lparams(width = matchParent, height = wrapContent)

            //内容区
            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL

                //弹性空间
                space().lparams(width = matchParent, height = 0, weight = 1f)

                /** logo */
                imageView {
                    imageResource = R.mipmap.ic_launcher
                }.lparams{
                    width = dip(80)
                    height = dip(80)
                    topMargin = dip(30)
                }

                textView {
                    text = "v3.3.2"
                    textSize = 15f
                    // gray repeats 0x77 into each channel, giving 0x777777; opaque sets alpha to
                    // 0xFF, giving 0xFF777777.
                    textColor = 0x77.gray.opaque

                }.lparams{
                    topMargin = dip(10)
                }

                //弹性空间
                space().lparams(width = matchParent, height = 0, weight = 1.5f)

                /** 底部信息 */
                textView {
                    text = "如有任何问题,请联系我们"
                    textSize = 14f
                    textColor = 0x77.gray.opaque
                    textSize = 14f

                }.lparams{
                    bottomMargin = dip(15)
                }

                textView {
                    text = "全国统一客服电话：4000123456"
                    textSize = 14f
                    textColor = 0x77.gray.opaque


                }.lparams{
                    bottomMargin = dip(15)
                }

                textView {
                    text = "工作时间：9:00-18:00（周一至周日）"
                    textSize = 14f
                    textColor = 0x77.gray.opaque

                }.lparams{
                    bottomMargin = dip(15)
                }

                textView {
                    text = "Copyright @2017"
                    textSize = 14f
                    textColor = 0x77.gray.opaque

                }.lparams{
                    bottomMargin = dip(20)
                }

            }.lparams(width = matchParent, height = 0,weight = 1f)


        }
    }
}
