/*
 * Builds the screen for composing a moment with the Anko DSL: a header row with a back arrow and a
 * send label, then a text box capped at 40 characters and an 80dp thumbnail. Both header clicks
 * are throttled to one per second. Back asks for confirmation before finishing the owning
 * activity, and send passes the box's current text to the owner's uploadMoment. createView assigns
 * inputView and thumbView, so it must run before either is read.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.afterTextChangeEvents
import com.pa.pianai.R
import com.pa.pianai.anko.setPlaceholderImageResource
import com.pa.pianai.app.activity.SendMomentActivity
import com.pa.pianai.utils.DimenUtils
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.alignParentRight

class SendMomentActivityUI : AnkoComponent<SendMomentActivity> {

    /**
     * Both lateinit fields are set only inside createView, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var inputView: EditText
    lateinit var thumbView: SimpleDraweeView


    override fun createView(ui: AnkoContext<SendMomentActivity>): View {

        return ui.verticalLayout {

            verticalLayout {

                backgroundResource = R.drawable.bg_primary


                // On KitKat and newer, this spacer, as tall as DimenUtils.statusBarHeight, pushes
                // the header row below the status bar area. Older versions get no spacer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view {
                    }.lparams {
                        width = matchParent
                        height = DimenUtils.statusBarHeight
                    }
                }

                relativeLayout {
                    imageView {

                        val p = dip(5)
                        setPadding(p, p, p, p)

                        imageResource = R.mipmap.ic_arrow_left

                        // throttleFirst lets the first click through and drops any others within
                        // the next second, so a quick double tap opens only one dialog.
                        clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                            ui.ctx.alert {
                                message = "退出此次编辑?"
                                negativeButton(android.R.string.cancel) {}
                                // Only the positive button finishes the activity; the empty cancel
                                // lambda just lets the dialog close.
                                positiveButton(android.R.string.ok) {
                                    ui.owner.finish()
                                }
                            }.show()
                        }
                    }.lparams {
                        centerVertically()
                        leftMargin = dip(15)
                    }

                    textView {
                        text = "发送"
                        textSize = 16f
                        textColor = Color.WHITE

                        val p = dip(10)
                        setPadding(p, p, p, p)

                        clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                            // The text is read at click time, so whatever the box holds, an empty
                            // string included, is passed to uploadMoment.
                            ui.owner.uploadMoment(inputView.text.toString())
                        }
                    }.lparams {
                        alignParentRight()
                        rightMargin = dip(10)
                    }
                }.lparams {
                    width = matchParent
                    height = dip(45)
                }

            }.lparams {
                width = matchParent
                height = wrapContent
            }

            verticalLayout {

                horizontalPadding = dip(10)

                inputView = editText {
                    hint = "这一刻的想法..."
                    textSize = 16f
                    textColor = Color.BLACK


                    val maxNum = 40
                    // After each edit, text beyond 40 characters is cut from index 40 to the end.
                    // For example, pasting 45 characters deletes indices 40 to 44 and shows the
                    // toast. That delete fires this callback again, but at length 40 nothing more
                    // happens.
                    afterTextChangeEvents().subscribe {
                        val editable = it.editable()
                        if (editable != null && editable.length > maxNum) {
                            editable.delete(maxNum, editable.length)
                            val hintStr = "不能超过${maxNum}个字符"
                            Toast.makeText(ui.ctx, hintStr, Toast.LENGTH_SHORT).show()
                        }
                    }


                }.lparams {
                    width = matchParent
                    height = dip(60)
                }

                // theme = 0 applies no extra theme to the view. The hierarchy is reassigned after
                // apply so the CENTER_CROP scale type and the default-avatar placeholder take
                // effect. CENTER_CROP fills the 80dp square and crops whatever overflows.
                thumbView = ankoView({ SimpleDraweeView(it) }, theme = 0) {
                    hierarchy = hierarchy.apply {
                        setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                        setPlaceholderImageResource(R.mipmap.ic_avatar_default)
                    }
                }.lparams {
                    width = dip(80)
                    height = dip(80)
                }

            }.lparams {
                width = matchParent
            }


        }

    }


}
