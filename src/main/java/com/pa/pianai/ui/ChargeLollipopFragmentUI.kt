/*
 * Builds a lollipop purchase screen in code with Anko. The screen has a swiping header carousel
 * with indicator dots, three offer cards, a privileges bar, and a help row with a VIP link and a
 * customer-service chat button. Each offer button reports its position through the callback stored
 * by onPay. The carousel's touch flag, current index and dot references are local state shared by
 * the pager listeners and a two-second timer. After the first layout pass, a selection frame and a
 * hot label are placed over the first offer card using that card's measured size.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.net.Uri
import android.text.Html
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.view.detaches
import com.pa.pianai.R
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.fragment.ChargeLollipopFragment
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.ui.adapter.ChargePagerAdapter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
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
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.sdk25.coroutines.onTouch
import org.jetbrains.anko.support.v4.onPageChangeListener
import org.jetbrains.anko.support.v4.viewPager
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class ChargeLollipopFragmentUI : AnkoComponent<ChargeLollipopFragment>, AnkoLogger {
  /**
   * Holds the purchase callback; while it is null, taps on offer buttons do nothing.
   */
  private var _onPay: ((Int) -> Unit)? = null
  /**
   * Replaces any earlier callback; the Int passed on is the offer's index in _goods, from 0 to 2.
   */
  fun onPay(callback: (Int) -> Unit) {
    _onPay = callback
  }

  /**
   * Each offer is ((amount, bonus), (price, unit note)); the first pair fills a card's top row and
   * the second its bottom row. Order matters: index 0 gets the filled limited-time button and the
   * selection frame.
   */
  private val _goods = arrayOf(
      "1000" to "送30元话费" to ("¥100" to "0.1元/个"),
      "500" to "" to ("¥78" to "0.15元/个"),
      "无限" to "终身VIP" to ("¥298" to "最豪选择,畅通无阻撩TA吧!")
  )

  /**
   * Offer card views in _goods order, filled while building and later read by the layout listener
   * to size the selection frame.
   */
  private val _itemList = arrayListOf<View>()

  override fun createView(ui: AnkoContext<ChargeLollipopFragment>): View = with(ui) {
    scrollView {
      isVerticalScrollBarEnabled = false
      verticalLayout {
        relativeLayout {
          // 轮播相关
          var isTouching = false // 是否正在被拖拽
          var currentIndex = 0 //当前相册的点的值
          // One dot reference per tip, added in tip order, so dot i matches pager page i.
          val _dotWeakRefs = arrayListOf<WeakReference<View>>()
          val tips = arrayOf("有了棒棒糖,我的私房视频你就能随意看了,好害羞啊", "快购买棒棒糖来看我的私房视频吧~")
          // One header per tip, each the current user's avatar parsed as a Uri. It is null when
          // the repository returns no user or the user has no avatar, so every page gets the same
          // image.
          val _headers = (0 until tips.size).map {
            UserRepository.get()?.avatar?.let(Uri::parse)
          }
          // The pager is held weakly, so a timer tick finding it collected does nothing.
          val _pagerWeakRef = WeakReference(viewPager {
            adapter = ChargePagerAdapter(_headers, tips)
            // Tracks whether a finger is down on the pager so the timer skips ticks during a drag;
            // CANCEL clears the flag like UP, so an interrupted gesture does not leave
            // auto-advance paused.
            onTouch { _, event ->
              when(event.action) {
                MotionEvent.ACTION_DOWN -> {
                  isTouching = true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                  isTouching = false
                }
              }
            }
            onPageChangeListener {
              onPageSelected { pageIndex ->
                if(currentIndex != pageIndex) { // 防止重复设置
                  // The old dot is switched off before currentIndex moves, since afterwards the
                  // old position is lost.
                  _dotWeakRefs[currentIndex].get()?.backgroundResource = R.drawable.bg_dot_off
                  // The modulo keeps the index inside the dot list if the pager reports a page
                  // past the dot count; with two dots, page 3 maps to dot 1.
                  currentIndex = pageIndex % _dotWeakRefs.size
                  _dotWeakRefs[currentIndex].get()?.backgroundResource = R.drawable.bg_dot_on
                }
              }
            }
          })
          // Dots are 4dp squares with 2dp side margins, centred 10dp above the carousel's bottom
          // edge. Only the first starts on, matching currentIndex 0.
          linearLayout { // 指示点
            tips.forEachIndexed { index, _ ->
              _dotWeakRefs += WeakReference(view {
                backgroundResource = if(index == 0) R.drawable.bg_dot_on else R.drawable.bg_dot_off
              }.lparams {
                width = dip(4)
                height = dip(4)
                horizontalMargin = dip(2)
              })
            }
          }.lparams {
            centerHorizontally()
            alignParentBottom()
            bottomMargin = dip(10)
          }
          // 未被拖拽时每 2 秒自动翻到下一页
          Observable.interval(2, TimeUnit.SECONDS)
              .takeUntil(detaches())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe {
                // Ticks come from the interval's background scheduler and are moved to the main
                // thread before touching the pager. takeUntil(detaches()) ends the stream when
                // this carousel container detaches. While not touching, each tick advances the
                // page by one, and a page change then moves the dot through onPageSelected.
                if(!isTouching) {
                  _pagerWeakRef.get()?.let { pager ->
                    pager.currentItem = pager.currentItem + 1
                  }
                }
              }
        }.lparams {
          width = matchParent
          height = dip(120)
        }

        relativeLayout {
          verticalLayout {
            backgroundColor = 236.gray.opaque
            verticalLayout {
              verticalPadding = dip(10)
              // Destructures each offer into its title and detail pairs; index is kept for the
              // button style and the pay callback.
              _goods.forEachIndexed { index, (title, detail) ->
                _itemList += linearLayout {
                  padding = dip(10)
                  backgroundColor = Color.WHITE
                  verticalLayout {
                    linearLayout {
                      gravity = Gravity.BOTTOM
                      textView {
                        text = title.first
                        textSize = 18f
                        textColor = 0xff407b.opaque
                      }.lparams()
                      textView {
                        // An empty bonus, as in the second offer, shows just the lollipop word;
                        // otherwise the bonus is appended after a plus, e.g. "棒棒糖 + 终身VIP".
                        text = if(title.second.isEmpty()) "棒棒糖" else "棒棒糖 + ${title.second}"
                        textSize = 14f
                        textColor = 0xff407b.opaque
                      }.lparams {
                        leftMargin = dip(5)
                      }
                    }.lparams()
                    // The weighted zero-height space pushes the detail row to the bottom of the
                    // 80dp card.
                    space().lparams {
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
                      }.lparams()
                      textView {
                        text = detail.second
                        textSize = 12f
                        textColor = 153.gray.opaque
                      }.lparams {
                        leftMargin = dip(20)
                      }
                    }.lparams()
                  }.lparams {
                    // Zero width with weight 1 gives the text column all the width the buy button
                    // leaves over.
                    width = 0
                    height = matchParent
                    weight = 1f
                  }
                  relativeLayout {
                    textView {
                      textSize = 16f
                      verticalPadding = dip(5)
                      horizontalPadding = dip(20)
                      if(index == 0) {
                        text = "限时抢购"
                        textColor = Color.WHITE
                        backgroundResource = R.drawable.btn_charge
                      } else {
                        text = "立即购买"
                        textColor = 0xff407b.opaque
                        backgroundResource = R.drawable.btn_charge_outline
                      }
                      // throttleFirst lets the first click through and drops further clicks for
                      // one second, so a quick double tap calls the callback once.
                      clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                        _onPay?.invoke(index)
                      }
                    }.lparams {
                      centerVertically()
                    }
                  }.lparams {
                    height = matchParent
                  }
                }.lparams {
                  width = matchParent
                  height = dip(80)
                  // Cards sit 10dp in from the sides, and 10dp below the list's 10dp top padding;
                  // the selection frame reuses these offsets.
                  horizontalMargin = dip(10)
                  verticalMargin = dip(10)
                }
              }
            }.lparams {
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
                }.lparams {
                  centerVertically()
                  leftMargin = dip(20)
                }
                imageView {
                  imageResource = R.mipmap.ic_cs_black
                }.lparams {
                  alignParentRight()
                  centerVertically()
                  rightMargin = dip(10)
                }
              }.lparams {
                width = matchParent
              }
            }.lparams {
              width = matchParent
            }
            linearLayout {
              gravity = Gravity.CENTER_VERTICAL
              padding = dip(10)
              verticalLayout {
                gravity = Gravity.RIGHT
                textView {
                  // Html.fromHtml renders the font tag, so only the bracketed label takes the pink
                  // colour.
                  text = Html.fromHtml("<font color='#FF407B'>[棒棒糖特权]</font>购买棒棒糖可以与1位MM无限制聊天")
                  textSize = 10f
                  textColor = 153.gray.opaque
                }.lparams()
                textView {
                  text = Html.fromHtml("(解锁更多美女需要<font color='#3e94e7'>开通VIP</font>)")
                  textSize = 10f
                  textColor = 153.gray.opaque
                  // Calls setPage(1) on the host only when it is a ChargeActivity; under any other
                  // host the tap does nothing.
                  clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                    (owner.activity as? ChargeActivity)?.setPage(1)
                  }
                }.lparams {
                  topMargin = dip(4)
                }
              }.lparams()
              space().lparams {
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
                  }.lparams()
                  textView {
                    text = "客服咨询"
                    textSize = 16f
                    textColor = Color.WHITE
                  }.lparams {
                    leftMargin = dip(5)
                  }
                  clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                    // Opens a system-type conversation with the fixed target id "10001" and an
                    // empty title through RongIM's shared instance, using this view's context.
                    RongIM.getInstance().startConversation(context, Conversation.ConversationType.SYSTEM, "10001", "")
                  }
                }.lparams {
                  centerVertically()
                }
              }.lparams()
            }.lparams {
              width = matchParent
            }
          }.lparams {
            width = matchParent
            height = matchParent
          }
          // Starts GONE so the frame is not drawn before the first card has a measured size.
          val selectView = view {
            visibility = View.GONE
            backgroundResource = R.drawable.bg_charge_select
          }
          // Declared after the offer container, so in this RelativeLayout it draws on top of the
          // cards.
          val hotLabel = imageView {
            imageResource = R.mipmap.ic_most_hot
          }.lparams()
          // 等布局完成后,把选中框和热门标签对齐到第一个商品
          hotLabel.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
              // Waits for the first layout pass, since item width and height read 0 before the
              // items are measured; runs once, as the new layout params below start another pass.
              hotLabel.viewTreeObserver.removeOnGlobalLayoutListener(this)
              // Only the first card is used; the other entries are passed over.
              _itemList.forEachIndexed { index, item ->
                if(index == 0) {
                  selectView.visibility = View.VISIBLE
                  selectView.lparams {
                    // The frame is 1dp larger than the card in each direction, so it outlines the
                    // card rather than matching its edges exactly.
                    width = item.width + dip(1)
                    height = item.height + dip(1)
                    // The 20dp top is the list's 10dp padding plus the card's 10dp margin, and the
                    // 10dp left is the card's side margin, so the frame starts where the first
                    // card starts.
                    topMargin = dip(20)
                    leftMargin = dip(10)
                  }
                  hotLabel.lparams {
                    // Half the card width minus half the label width; a 600px card and a 100px
                    // label give 250px.
                    leftMargin = item.width / 2 - hotLabel.width / 2
                    // Centres the label on the card's top edge. For example, if dip(20) is 60px
                    // and the label is 40px tall, topMargin is 40px, so half the label sits above
                    // the card.
                    topMargin = dip(20) - hotLabel.height / 2
                  }
                }
              }
            }
          })
        }.lparams {
          width = matchParent
        }
      }.lparams {
        width = matchParent
      }
    }
  }
}
