/*
 * Builds, with Anko, a red-envelope screen: a header with the running total, a 3×3 grid of
 * envelopes, a scrolling ticker of other users' records, and two overlays, one for the
 * opened-envelope result and one for progress. Tapping a cell asks the owning activity to grab
 * that envelope, and its callback passes the response to openEnvelope, which fills the result
 * overlay, marks the cell and stores it. Opened cells are kept in PreferenceUtils with the time of
 * the last opening. Both createView and openEnvelope clear that list when the last opening falls
 * before today's midnight. Each ticker line loops by calling tween again and again, and all lines
 * share one record cursor.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.graphics.Paint
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.activity.GrabRedEnvelopeActivity
import com.pa.pianai.app.activity.MyRedEnvelopeActivity
import com.pa.pianai.model.bean.GrabRedEnvelopeResp
import com.pa.pianai.model.bean.OtherRedEnvelopeRecord
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.DimenUtils
import com.pa.pianai.utils.PreferenceUtils
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay
import org.jetbrains.anko.*

class GrabRedEnvelopeActivityUI : AnkoComponent<GrabRedEnvelopeActivity>, AnkoLogger {
    // These views are assigned only inside createView, so totalAmount, openEnvelope, showProgress
    // and hideProgress must not run before it.
    private lateinit var _totalAmountView: TextView
    private lateinit var _openedEnvelopeAmountView: TextView
    private lateinit var _chargePromptView: View
    private lateinit var _chargeBtn: TextView
    private lateinit var _envelopeView: View
    private lateinit var _envelopeSuccessView: View
    private lateinit var _envelopeLimitView: View
    private lateinit var _envelopePanel: View
    private lateinit var _progressView: View

    // A tween chain goes on only while this is true; it is set true before each ticker line starts
    // its first pass.
    var isTweening = false
    // The ticker lines read and advance this one shared cursor into the record list.
    private var _currentIndex: Int = 0

    // Amount in cents, displayed in yuan
    var totalAmount: Int = 0
        set(value) {
            field = value
            // For example, 1234 is shown as "12.34元".
            _totalAmountView.text = String.format("%.02f元", value / 100F)
        }

    override fun createView(ui: AnkoContext<GrabRedEnvelopeActivity>) = with(ui) {
        relativeLayout {
            imageView {
                imageResource = R.mipmap.img_red_envelope_bg
            }.lparams {
                width = matchParent
                height = matchParent
            }

            imageView {
                imageResource = R.mipmap.ic_back_round
                // throttleFirst lets through the first click and drops any more within the next
                // second; every button on this screen does the same.
                clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe({
                    ui.owner.finish()
                })
            }.lparams {
                width = dip(40)
                height = dip(40)

                leftMargin = dip(10)
                // Adding the status bar height keeps the button below the status bar.
                topMargin = dip(10) + DimenUtils.statusBarHeight
            }

            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL
                textView {
                    text = "您已领取"
                    textSize = 14F
                    textColor = Color.YELLOW
                }.lparams {
                    topMargin = dip(140)
                }
                _totalAmountView = textView {
                    text = "0.00元"
                    textSize = 35F
                    textColor = Color.WHITE
                }.lparams {
                    bottomMargin = dip(10)
                }

                val divider = dip(1)
                // Each cell is a third of the screen width, after two 1dp dividers and the 10dp
                // margin on each side. On a 1080px screen at density 3 that is (1080 - 6 - 60) / 3
                // = 338px.
                val itemSize = (ui.ctx.resources.displayMetrics.widthPixels - 2 * dip(1) - 2 * dip(
                    10
                )) / 3
                val format = SimpleDateFormat("yyyy-MM-dd")
                // Formatting and parsing the current date drops the time of day, leaving today's
                // local midnight.
                var date = format.parse(format.format(Date()))
                var seconds = PreferenceUtils.openRedEnvelopeTime
                // A missing time counts as stale, so the stored list is cleared. A last opening at
                // 23:00 yesterday is before today's midnight and is cleared too.
                if (seconds?.before(date) ?: true) {
                    PreferenceUtils.openedRedEnvelopeList = null
                }
                val openedList = PreferenceUtils.openedRedEnvelopeList
                repeat(3) { row ->
                    linearLayout {
                        repeat(3) { column ->
                            relativeLayout {
                                backgroundColor = Color.WHITE
                                // Cells are numbered row by row from 0 to 8; for example, row 1,
                                // column 2 is index 5.
                                var index = row * 3 + column
                                imageView {
                                    clicks().throttleFirst(
                                        1,
                                        TimeUnit.SECONDS
                                    ).subscribe({
                                        ui.owner.grabRedEnvelope(
                                            index,
                                            fun(resp: GrabRedEnvelopeResp) {
                                                // The anonymous function has no receiver of its own,
                                                // so this is the enclosing ImageView that
                                                // openEnvelope will mark.
                                                openEnvelope(index, this, resp)
                                            })
                                    })
                                    if (openedList?.contains(index) ?: false) {
                                        // This must come after subscribing, because clicks()
                                        // installs a click listener, and installing one makes the
                                        // view clickable again.
                                        isClickable = false
                                        imageResource = R.mipmap.ic_red_envelope_selected
                                    } else {
                                        imageResource = R.mipmap.ic_red_envelope
                                    }
                                }.lparams {
                                    addRule(
                                        RelativeLayout.CENTER_IN_PARENT
                                    )
                                }
                            }.lparams {
                                width = itemSize
                                height = itemSize
                                if (column > 0) {
                                    leftMargin = divider

                                }
                            }
                        }
                    }.lparams {
                        if (row > 0) {
                            topMargin = divider
                        }
                        horizontalMargin = dip(10)
                    }
                }
                verticalLayout {
                    horizontalPadding = dip(5)
                    verticalPadding = dip(2)
                    backgroundColor = 0.gray.withAlpha(68)

                    // The wait gives the weighted layout time to be measured. If measuredHeight is
                    // still 0, count comes out as 1 and only two lines are made.
                    async(UI) {
                        delay(500, TimeUnit.MILLISECONDS)
                        val itemHeight = dip(15)
                        // The extra line makes count × itemHeight reach at least the panel height.
                        // For example, with itemHeight 30px and a height of 200px, count = 6 + 1 =
                        // 7 and 8 lines are made.
                        val count = measuredHeight / itemHeight + 1
                        repeat(1 + count) { index ->
                            textView {
                                gravity = Gravity.CENTER_VERTICAL
                                textSize = 12F
                                textColor = Color.WHITE
                                // This is the same start offset that tween uses, so every line
                                // first sits just below the panel instead of jumping there.
                                translationY = (count - index) * itemHeight * 1.0f
                            }.lparams {
                                height = itemHeight
                            }.also {
                                isTweening = true
                                // Each line's first pass is delayed by itemHeight × 50 ms times
                                // its index. That is the time a line takes to move one row, so the
                                // lines follow each other one row apart.
                                tween(
                                    owner.recordList,
                                    WeakReference(it),
                                    index,
                                    itemHeight,
                                    count,
                                    itemHeight * index * 50L
                                )
                            }
                        }
                    }

                }.lparams {
                    width = matchParent
                    // Zero height with weight 1 gives the ticker all the vertical space left over
                    // between the grid and the footer, and that space is what count is derived
                    // from.
                    height = 0
                    weight = 1F
                    horizontalMargin = dip(10)
                }
                linearLayout {
                    verticalPadding = dip(5)
                    textView {
                        text = "红包将存入"
                        textSize = 14F
                        textColor = Color.WHITE
                    }.lparams {
                        width = wrapContent
                        height = wrapContent
                    }
                    textView {
                        text = "我的红包"
                        textSize = 14F
                        textColor = Color.WHITE
                        paint.flags = Paint.UNDERLINE_TEXT_FLAG
                        paint.isAntiAlias = true
                        clicks().throttleFirst(
                            1,
                            TimeUnit.SECONDS
                        ).subscribe({
                            ui.startActivity<MyRedEnvelopeActivity>()
                        })
                    }.lparams {
                        width = wrapContent
                        height = wrapContent
                    }
                    textView {
                        text = ",满30元可提现"
                        textSize = 14F
                        textColor = Color.WHITE
                    }
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                }
            }.lparams {
                width = matchParent
                height = matchParent
            }

            relativeLayout {
                backgroundColor = 0.gray.withAlpha(68)
                // Being clickable, the overlay takes the touches, so the grid under it cannot be
                // tapped while it shows.
                isClickable = true
                visibility = View.GONE
                verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    relativeLayout {
                        imageView {
                            imageResource = R.mipmap.ic_open_red_envelope_bg
                        }.lparams {
                            addRule(RelativeLayout.CENTER_HORIZONTAL)
                        }
                        verticalLayout {
                            // Both the success view and the limit view sit in the same place;
                            // openEnvelope shows one and hides the other each time.
                            visibility = View.GONE
                            gravity = Gravity.CENTER_HORIZONTAL
                            textView {
                                text = "---- 红包金额 ----"
                                textSize = 14F
                                textColor = Color.YELLOW
                            }.lparams {
                                topMargin = dip(130)
                            }
                            _openedEnvelopeAmountView = textView {
                                text = "0.00元"
                                textSize = 40F
                                textColor = 0xE55E6D.opaque
                            }.lparams {
                                topMargin = dip(10)
                            }
                            textView {
                                text = "恭喜抽到红包"
                                textSize = 20F
                                textColor = Color.WHITE
                            }.lparams {
                                topMargin = dip(50)
                            }
                            textView {
                                text = "零钱已存入钱包"
                                textSize = 12F
                                textColor = Color.RED
                            }.lparams {
                                topMargin = dip(50)
                            }
                        }.also {
                            _envelopeSuccessView = it
                        }.lparams {
                            addRule(
                                RelativeLayout.CENTER_HORIZONTAL
                            )
                        }
                        verticalLayout {
                            gravity = Gravity.CENTER_HORIZONTAL
                            textView {
                                text = "今日次数已用完"
                                textSize = 20F
                                textColor = 0xE55E6D.opaque
                            }.lparams {
                                topMargin = dip(150)
                            }
                            verticalLayout {
                                textView {
                                    text = Html.fromHtml("成为会员每日可")
                                    textSize = 20F
                                    textColor = Color.WHITE
                                    maxLines = 2
                                    gravity = Gravity.CENTER_HORIZONTAL
                                }.lparams {
                                    width = wrapContent
                                    height = wrapContent
                                }
                                textView {
                                    text = Html.fromHtml("免费领取<font color='yellow'>6次</font>红包")
                                    textSize = 20F
                                    textColor = Color.WHITE
                                    maxLines = 2
                                    gravity = Gravity.CENTER_HORIZONTAL
                                }.lparams {
                                    width = wrapContent
                                    height = wrapContent
                                }
                            }.also {
                                _chargePromptView = it
                            }.lparams {
                                width = wrapContent
                                height = wrapContent
                                topMargin = dip(55)
                            }
                            _chargeBtn = textView {
                                text = "立即成为会员"
                                textSize = 12F
                                textColor = Color.RED
                                backgroundResource = R.drawable.bg_envelope_vip
                                verticalPadding = dip(5)
                                horizontalPadding = dip(10)
                                clicks().throttleFirst(
                                    1,
                                    TimeUnit.SECONDS
                                ).subscribe({
                                    ui.startActivity<ChargeActivity>("index" to 1)
                                })
                            }.lparams {
                                width = wrapContent
                                height = wrapContent
                                topMargin = dip(30)
                            }
                        }.also {
                            _envelopeLimitView = it
                        }.lparams {
                            addRule(
                                RelativeLayout.CENTER_HORIZONTAL
                            )
                        }
                    }.lparams {
                        topMargin = dip(120)
                    }
                    imageView {
                        imageResource = R.mipmap.ic_close
                        clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe({
                            // Closing only hides the panel; the next openEnvelope sets the inner
                            // views again.
                            _envelopePanel.visibility = View.GONE
                        })
                    }.lparams {
                        topMargin = dip(10)
                    }
                }.lparams {
                    width = matchParent
                    height = matchParent
                }.also {
                    _envelopeView = it
                }
            }.apply {
                _envelopePanel = this
            }.lparams {
                width = matchParent
                height = matchParent
            }

            relativeLayout {
                // Like the envelope overlay, this takes all touches while it is visible.
                isClickable = true
                backgroundColor = 0.gray.withAlpha(68)
                visibility = View.GONE
                progressBar {

                }.lparams {
                    addRule(
                        RelativeLayout.CENTER_IN_PARENT
                    )
                }
            }.apply { _progressView = this }.lparams {
                width = matchParent
                height = matchParent
            }
        }
    }

    // Moves one ticker line from just below the panel to just above it, then calls itself again
    // with no delay. The chain ends once the line's view has been collected or isTweening is
    // false. Only a weak reference is kept, so the chain never holds the view alive.
    fun tween(
        recordList: List<OtherRedEnvelopeRecord>,
        viewRef: WeakReference<TextView>,
        index: Int,
        itemHeight: Int,
        count: Int,
        delay: Long
    ) {
        if (viewRef.get() == null) {
            return
        }
        if (!isTweening) {
            return
        }
        // _currentIndex is shared by all lines and only grows, so each pass of any line shows the
        // next record in turn. While the list is empty the line runs its pass without text.
        if (recordList.isNotEmpty()) {
        val record = recordList[_currentIndex++ % recordList.size]
        val name = record.name
        val amount = String.format("%.02f", record.amount / 100F)
        // The wording depends on this cut: an amount of 3500 prints "35.00" with the first text,
        // and 3000 or less uses the second.
        if (record.amount > 3000) {
            viewRef.get()?.text = Html.fromHtml("<font color='yellow'>[$name]</font> 提现了${amount}元")
        } else {
            viewRef.get()?.text = Html.fromHtml("<font color='yellow'>[$name]</font> 领取了${amount}元")
        }
        }
        // In absolute terms each line runs from count × itemHeight to -itemHeight, a distance of
        // (count + 1) × itemHeight, over (count + 1) × itemHeight × 50 ms, so every line moves at
        // 1px per 50 ms. With 8 lines of 30px, a pass takes 12000 ms, and one full cycle keeps the
        // one-row spacing.
        ViewAnimator.animate(viewRef.get()).translationY(
            (count - index) * itemHeight * 1.0f,
            (index + 1) * itemHeight * -1.0f
        ).interpolator(LinearInterpolator()).duration((1 + count) * itemHeight * 50L)
            .startDelay(delay).start().onStop(object : AnimationListener.Stop {
                override fun onStop() {
                    // The repeat has no start delay, since the spacing set by the first delay
                    // carries over from pass to pass.
                    tween(recordList, viewRef, index, itemHeight, count, 0)

                }
            })
    }

    // Called with the grab response for cell index. Either way it shows the overlay and slides it
    // in. Only a successful grab changes the cell, the stored list and the total.
    fun openEnvelope(index: Int, itemView: ImageView, resp: GrabRedEnvelopeResp) {
        _envelopePanel.visibility = View.VISIBLE
        if (resp.isExceeded) {
            _envelopeSuccessView.visibility = View.GONE
            _envelopeLimitView.visibility = View.VISIBLE
            val me = AppUtils.me
            // A null user or a null vipState counts as 0, which shows the member prompt. A
            // vipState above 0 hides the prompt and turns the button into a plain text label.
            if ((me?.vipState ?: 0) > 0) {
                _chargePromptView.visibility = View.INVISIBLE
                _chargeBtn.isClickable = false
                _chargeBtn.text = "明天再来"
            } else {
                _chargePromptView.visibility = View.VISIBLE
                _chargeBtn.isClickable = true
                _chargeBtn.text = "立即成为会员"
            }
        } else {
            _envelopeSuccessView.visibility = View.VISIBLE
            _envelopeLimitView.visibility = View.GONE
            itemView.imageResource = R.mipmap.ic_red_envelope_selected
            itemView.isClickable = false

            // Forget envelopes opened before today
            val format = SimpleDateFormat("yyyy-MM-dd")
            val date = format.parse(format.format(Date()))

            val openedRedEnvelopeTime = PreferenceUtils.openRedEnvelopeTime
            if (openedRedEnvelopeTime?.before(date) ?: true) {
                PreferenceUtils.openedRedEnvelopeList = null
            }
            // The new index goes in front of the saved ones; for example, opening 7 with [2, 5]
            // saved stores [7, 2, 5]. If nothing is saved, the result is just [7].
            PreferenceUtils.openedRedEnvelopeList =
                    PreferenceUtils.openedRedEnvelopeList?.let {
                        val list = arrayListOf(index)
                        list.addAll(it)
                        list
                    } ?: listOf(index)
            // Storing the current time keeps the list alive until midnight, when createView or the
            // next openEnvelope clears it.
            PreferenceUtils.openRedEnvelopeTime = Date()

            _openedEnvelopeAmountView.text = String.format("%.02f元", resp.amount / 100F)

            // Going through the setter also refreshes the header text, for example 1234 plus 188
            // shows "14.22元".
            totalAmount += resp.amount
        }


        // The overlay slides up 100dp into place while fading in over 500 ms, on both the success
        // path and the limit path.
        ViewAnimator.animate(_envelopeView).dp().translationY(100F, 0F).fadeIn()
            .duration(500L).start()

    }

    // The progress overlay covers the whole screen and blocks its touches until hideProgress is
    // called.
    fun showProgress() {
        _progressView.visibility = View.VISIBLE
    }

    fun hideProgress() {
        _progressView.visibility = View.GONE
    }

}
