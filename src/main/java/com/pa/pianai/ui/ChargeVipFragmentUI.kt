/*
 * Builds the VIP purchase screen with Anko: an auto-advancing banner pager with page dots, three
 * product cards with buy buttons, a privilege list and a customer-service button. The banner's
 * touch listener, page-change listener and a two-second timer share local state (isTouching,
 * currentIndex, dotList) captured in their closures. A buy tap reports its card's index through
 * the callback registered with onPay. _itemList collects the card views as they are built, so that
 * after the first layout pass a selection frame and a hot label can be sized from the first card
 * and placed over it.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.net.Uri
import android.text.Html
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.view.detaches
import com.pa.pianai.R
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.ui.adapter.ChargePagerAdapter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onTouch
import org.jetbrains.anko.space
import org.jetbrains.anko.support.v4.onPageChangeListener
import org.jetbrains.anko.support.v4.viewPager
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class ChargeVipFragmentUI : AnkoComponent<Any> {

    /**
     * Read at tap time, not at build time, so onPay may be called before or after createView;
     * while it is null, buy taps do nothing.
     */
    private var _onPay: ((Int) -> Unit)? = null
    /**
     * Stores the handler for buy taps, replacing any earlier one; it receives the card's position
     * in _goods, 0 to 2.
     */
    fun onPay(callback: (Int) -> Unit) {
        _onPay = callback
    }

    /**
     * Each entry is ((title, bonus), (price, daily note)). The card loop destructures it into
     * title and detail, and an empty bonus shows the badge as plain "VIP".
     */
    private val _goods = arrayOf(
            ("三个月" to "送30元话费") to ("¥100" to "每日仅需1.1元"),
            ("一个月" to "") to ("¥68" to "每日仅需2.2元"),
            ("终身" to "无限棒棒糖") to ("¥298" to "最豪选择,畅通无阻撩TA吧!")
    )
    /**
     * Cards are appended in build order, so index 0 is the first card, the one the layout listener
     * decorates; each createView call appends three more views.
     */
    val _itemList = ArrayList<View>()

    override fun createView(ui: AnkoContext<Any>): View = with(ui) {
        verticalLayout {

            //顶部横幅
            relativeLayout {
                // The size of this array sets both the adapter's page count source and the number
                // of dots created below.
                val textArray = arrayOf("我的私照让你尽收眼底,你可不许发给别人哦~",
                        "可以与我深夜漫聊,更有海量美女等你撩",
                        "成为VIP就可以随意查看我的动态视频了,好害羞啊"

                )
                // Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL, so the timer skips
                // its advance while a finger is on the banner.
                var isTouching = false
                var currentIndex = 0
                // Weak references let the page listener reach the dots without holding them
                // strongly; a cleared reference makes that dot's update a no-op.
                val dotList = ArrayList<WeakReference<View>>()
                //ViewPager
                val pagerRef = WeakReference(viewPager {
                    // Maps every text to the same Uri, the current user's avatar, or to null when
                    // there is no user or avatar, so each banner page pairs one text with one
                    // image.
                    adapter = ChargePagerAdapter(
                            textArray.mapIndexed { _, _ -> UserRepository.get()?.avatar?.let { Uri.parse(it) } }, textArray)

                    onTouch { _, motionEvent ->
                        when (motionEvent.action) {
                            MotionEvent.ACTION_DOWN -> isTouching = true
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> isTouching = false
                        }
                    }

                    onPageChangeListener {
                        onPageSelected {
                            // Compares the raw page position with the stored dot index and returns
                            // early when they match.
                            if (currentIndex == it) return@onPageSelected
                            // Turns the old dot off before currentIndex is overwritten, because
                            // afterwards the old position is lost.
                            dotList[currentIndex].get()?.backgroundResource = R.drawable.bg_dot_off
                            // Wraps the page position into the dot range: with three dots, page 4
                            // gives 4 % 3 = 1, so the second dot lights.
                            currentIndex = it % dotList.size
                            dotList[currentIndex].get()?.backgroundResource = R.drawable.bg_dot_on

                        }
                    }
                })
                //点列表
                linearLayout {
                    textArray.forEachIndexed { index, _ ->
                        view {
                            // Only the first dot starts lit, matching currentIndex's starting
                            // value of 0.
                            backgroundResource = if (index == 0) R.drawable.bg_dot_on else R.drawable.bg_dot_off
                        }.lparams(dip(4), dip(4)) {
                            horizontalMargin = dip(2)
                        }.run { dotList.add(WeakReference(this)) }
                    }
                }.lparams(wrapContent, wrapContent) {
                    centerHorizontally()
                    alignParentBottom()
                    bottomMargin = dip(10)
                }

                //定时
                Observable.interval(2, TimeUnit.SECONDS)
                        .takeUntil(detaches())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // The pager is held weakly, so once it is gone get() returns null and
                            // the tick does nothing.
                            if (!isTouching) pagerRef.get()?.run {
                                currentItem++
                            }
                        }
            }.lparams(wrapContent, wrapContent) {
                // Overrides the wrapContent passed above: the banner spans the full width at a
                // fixed 120 dip height.
                width = matchParent
                height = dip(120)
            }

            relativeLayout {
                verticalLayout {

                    backgroundColor = 236.gray.opaque

                    verticalLayout {


                        // Together with each card's 10 dip vertical margin, this puts the first
                        // card's top edge 20 dip below the container, the offset the layout
                        // listener uses.
                        verticalPadding = dip(10)

                        // index is captured by the buy button's click handler, so it must stay the
                        // position in _goods that onPay reports.
                        _goods.forEachIndexed { index, (title, detail) ->

                            linearLayout {
                                padding = dip(10)
                                backgroundColor = Color.WHITE
                                verticalLayout {

                                    linearLayout {

                                        gravity = Gravity.BOTTOM

                                        textView {
                                            text = title.first
                                            textSize = 18f
                                            textColor = 0xFF407B.opaque
                                        }.lparams(wrapContent, wrapContent)

                                        textView {
                                            // For example, "送30元话费" becomes "VIP + 送30元话费", while
                                            // the one-month entry's empty bonus gives "VIP".
                                            text = if (title.second.isEmpty()) "VIP" else "VIP + ${title.second}"
                                            textSize = 14f
                                            textColor = 0xFF407B.opaque
                                        }.lparams(wrapContent, wrapContent) {
                                            leftMargin = dip(5)
                                        }

                                    }.lparams(wrapContent, wrapContent)

                                    // Zero height with weight 1 soaks up the spare height of the
                                    // 80 dip card, pushing the price row to the bottom and the
                                    // title row to the top.
                                    space().lparams(wrapContent, wrapContent) {
                                        width = matchParent
                                        height = 0
                                        weight = 1f
                                    }

                                    linearLayout {

                                        gravity = Gravity.BOTTOM

                                        textView {
                                            text = detail.first
                                            textSize = 12f
                                            textColor = 153.gray.opaque
                                        }.lparams(wrapContent, wrapContent)

                                        textView {
                                            text = detail.second
                                            textSize = 12f
                                            textColor = 153.gray.opaque
                                        }.lparams(wrapContent, wrapContent) {
                                            leftMargin = dip(20)
                                        }

                                    }.lparams(wrapContent, wrapContent)

                                }.lparams(wrapContent, wrapContent) {
                                    // Zero width with weight 1 gives the text column all the width
                                    // the button column leaves over.
                                    width = 0
                                    weight = 1f
                                    height = matchParent
                                }

                                relativeLayout {


                                    textView {
                                        textSize = 16f
                                        verticalPadding = dip(5)
                                        horizontalPadding = dip(20)
                                        // The first card gets the filled button style with its own
                                        // label; every other card gets the outlined style.
                                        when (index) {
                                            0 -> {
                                                text = "限时抢购"
                                                textColor = Color.WHITE
                                                backgroundResource = R.drawable.btn_charge
                                            }
                                            else -> {
                                                text = "立即购买"
                                                textColor = 0xFF407B.opaque
                                                backgroundResource = R.drawable.btn_charge_outline
                                            }
                                        }
                                        // throttleFirst passes the first tap and drops further
                                        // taps for one second, so a quick double tap fires the pay
                                        // callback once.
                                        clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                                            _onPay?.invoke(index)
                                        }
                                    }.lparams(wrapContent, wrapContent) {
                                        centerVertically()
                                    }
                                }.lparams(wrapContent, wrapContent) {
                                    height = matchParent
                                }

                            }.lparams(wrapContent, wrapContent) {
                                width = matchParent
                                height = dip(80)
                                verticalMargin = dip(10)
                                horizontalMargin = dip(10)
                            }.apply {
                                // Recorded after lparams so the stored view carries its final
                                // margins and fixed height when it is measured later.
                                _itemList.add(this)
                            }

                        }

                    }.lparams(wrapContent, wrapContent) {
                        width = matchParent
                    }

                    verticalLayout {

                        relativeLayout {
                            verticalPadding = dip(5)
                            backgroundColor = 221.gray.opaque
                            textView {
                                text = "热门特权"
                                textSize = 16f
                                textColor = 119.gray.opaque
                            }.lparams(wrapContent, wrapContent) {
                                centerVertically()
                                leftMargin = dip(20)
                            }
                            imageView {
                                imageResource = R.mipmap.ic_cs_black
                            }.lparams(wrapContent, wrapContent) {
                                rightMargin = dip(10)
                                alignParentRight()
                                centerVertically()
                            }
                        }.lparams(wrapContent, wrapContent) {
                            width = matchParent
                        }

                    }.lparams(wrapContent, wrapContent) {
                        width = matchParent
                    }

                    linearLayout {

                        gravity = Gravity.CENTER_VERTICAL

                        padding = dip(10)

                        verticalLayout {


                            val privilegeTexts = arrayOf(
                                    "VIP用户解锁聊天人数限制",
                                    "VIP用户可查看异性相册",
                                    "VIP用户可查看异性联系方式",
                                    "VIP用户获得更多推送曝光机会",
                                    "VIP用户获得红包特权"
                            )

                            privilegeTexts.forEachIndexed { index, s ->
                                textView {
                                    textSize = 10f
                                    textColor = 153.gray.opaque
                                    // %02d pads the one-based index, so the first line reads
                                    // 【特权01】; the bracketed tag is colored through the font tag.
                                    text = Html.fromHtml("<font color='#FF407B'>【特权%02d】</font>%s".format(index + 1, s))
                                }.lparams(wrapContent, wrapContent)
                            }

                        }.lparams(wrapContent, wrapContent)

                        // Zero width with weight 1 takes the free space between the privilege list
                        // and the button, pushing the customer-service button to the right edge.
                        space().lparams(wrapContent, wrapContent) {
                            width = 0
                            weight = 1f
                        }

                        relativeLayout {
                            linearLayout {

                                gravity = Gravity.CENTER_VERTICAL

                                padding = dip(5)

                                backgroundResource = R.drawable.btn_charge

                                imageView {
                                    imageResource = R.mipmap.ic_cs_white
                                }.lparams(wrapContent, wrapContent)
                                textView {
                                    text = "客服咨询"
                                    textSize = 16f
                                    textColor = Color.WHITE
                                }.lparams(wrapContent, wrapContent) {
                                    leftMargin = dip(5)
                                }

                                // Throttled to one second like the buy buttons; each accepted tap
                                // opens a SYSTEM-type conversation with the fixed target id
                                // "10001" and an empty title, in this layout's context.
                                clicks()
                                        .throttleFirst(1, TimeUnit.SECONDS)
                                        .subscribe {
                                            RongIM.getInstance().startConversation(this@linearLayout.context,Conversation.ConversationType.SYSTEM,"10001","")
                                        }

                            }.lparams(wrapContent, wrapContent) {
                                centerVertically()
                            }
                        }.lparams(wrapContent, wrapContent)

                    }.lparams(wrapContent, wrapContent) {
                        width = matchParent
                    }

                }.lparams(wrapContent, wrapContent) {
                    width = matchParent
                    height = matchParent
                }
                // Added after the content column, so it draws on top of the cards; it stays GONE
                // until the layout listener gives it a size.
                val selectView = view {
                    visibility = View.GONE
                    backgroundResource = R.drawable.bg_charge_select
                }

                // Positioned by the layout listener, which replaces these placeholder params once
                // the first card has a measured size.
                val hotLabel = imageView {

                    imageResource = R.mipmap.ic_most_hot

                }.lparams(wrapContent, wrapContent)

                //等待布局完成后,给第一个商品加上选中框和热门标签
                hotLabel.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {

                        // Before the cards are measured, their width and height read as 0, so this
                        // waits for the first layout pass and runs once: the new layout params
                        // below start another pass.
                        hotLabel.viewTreeObserver.removeOnGlobalLayoutListener(this)

                        // Only the first card is decorated; the loop passes over the others
                        // without effect.
                        _itemList.forEachIndexed { index, view ->

                            if (index == 0) {
                                selectView.visibility = View.VISIBLE
                                // One dip larger than the card in each direction, offset by the
                                // card's own margins (20 dip from the top, 10 from the left), so
                                // the frame outlines the card.
                                selectView.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                                    width = view.width + dip(1)
                                    height = view.height + dip(1)
                                    topMargin = dip(20)
                                    leftMargin = dip(10)
                                }
                                hotLabel.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                                    // Centers the label on the card's top edge, measured from the
                                    // container's left: a 680 px card and a 100 px label give 340
                                    // - 50 = 290. At density 2 with a 30 px label, the top margin
                                    // is 40 - 15 = 25, so half the label sits above the card.
                                    leftMargin = view.width / 2 - hotLabel.width / 2
                                    topMargin = dip(20) - hotLabel.height / 2
                                }
                            }
                        }

                    }
                })

            }.lparams(wrapContent, wrapContent) {
                // Overrides the wrapContent width so the product and privilege section spans the
                // screen; its height stays wrapContent.
                width = matchParent
            }

        }
    }
}
