/*
 * Builds the message screen's layout with Anko as a vertical column: a header with the bg_primary
 * background, then a content area that takes the remaining height. The header stacks an optional
 * status-bar-tall spacer above a 45dp bar with a centered bold white title. The content area
 * overlays an empty frame with the id conversation_list and an image pinned bottom-right that
 * opens GrabRedEnvelopeActivity when tapped.
 */
package com.pa.pianai.ui

import android.os.Build
import android.view.View
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.app.activity.GrabRedEnvelopeActivity
import com.pa.pianai.utils.DimenUtils
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class MessageFragmentUI : AnkoComponent<Any>, AnkoLogger {
    override fun createView(ui: AnkoContext<Any>): View {
        return with(ui) {
            verticalLayout {
                verticalLayout {
                    backgroundResource = R.drawable.bg_primary
                    // Spacer as tall as the status bar
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        frameLayout {
                        }.lparams {
                            width = matchParent
                            height = DimenUtils.statusBarHeight
                        }
                    }

                    relativeLayout {
                        textView {
                            text = "消息"
                            textSize = 16f
                            // 0xffffffff is opaque white in ARGB. It is a Long literal because it
                            // exceeds Int range, and toInt() wraps it to -1, the same bit pattern.
                            textColor = 0xffffffff.toInt()
                            paint.isFakeBoldText = true
                        }.lparams {
                            width = wrapContent
                            height = wrapContent
                            centerInParent()
                        }
                    }.lparams {
                        width = matchParent
                        height = dip(45)
                    }
                }.lparams {
                    width = matchParent
                    height = wrapContent
                }

                relativeLayout {
                    frameLayout {
                        // The frame is left empty and given an id so it can be looked up by that
                        // id. It is declared first, so the image declared after it draws on top.
                        id = R.id.conversation_list
                    }.lparams {
                        width = matchParent
                        height = matchParent
                    }
                    imageView {
                        imageResource = R.mipmap.ic_grab_red_envelope
                        // Ignore repeated taps within one second
                        clicks()
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe {
                                    ctx.startActivity<GrabRedEnvelopeActivity>()
                                }
                    }.lparams {
                        alignParentRight()
                        alignParentBottom()
                        rightMargin = dip(10)
                        bottomMargin = dip(10)
                    }
                }.lparams {
                    width = matchParent
                    // A height of 0 with a weight of 1 gives this area all the height the header
                    // leaves in the vertical layout.
                    height = 0
                    weight = 1f
                }
            }
        }
    }

}
