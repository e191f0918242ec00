/*
 * Builds the main screen with Anko: a FragmentTabHost that fills the screen, and on top of it a
 * hidden overlay that shows six recommended users in a grid above one button. createView must run
 * first, because it stores the AnkoContext that tabSpec uses and fills the avatar, name and age
 * views that showRecommendDialog writes into. The activity then reads tabHost, builds tab
 * indicators with tabSpec, and shows or hides the overlay with showRecommendDialog and
 * hideRecommendDialog. A press on the overlay's button is passed on through hiAllListener.
 */
package com.pa.pianai.ui

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.support.v4.app.FragmentTabHost
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.anko.imageURI
import com.pa.pianai.anko.setPlaceholderImageResource
import com.pa.pianai.app.activity.MainActivity
import com.pa.pianai.model.bean.Tab
import com.pa.pianai.model.bean.User

import java.util.concurrent.TimeUnit

import kotlin.Triple
import kotlin.collections.getOrNull

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.UI
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.support.v4.fragmentTabHost
import org.jetbrains.anko.tabWidget
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.withAlpha
import org.jetbrains.anko.wrapContent

@SuppressLint("SetTextI18n")
class MainActivityUI : AnkoComponent<MainActivity> {

    /**
     * Kept from createView so that tabSpec can build tab indicators with the same context; calling
     * tabSpec before createView throws, because this lateinit is still unset.
     */
    private lateinit var _ankoContext: AnkoContext<MainActivity>
    /**
     * Root of the recommendation overlay; after createView, only its visibility changes.
     */
    private lateinit var _recommendLayout: RelativeLayout

    /**
     * Assigned in createView, so reading it earlier throws.
     */
    lateinit var tabHost: FragmentTabHost

    /**
     * Called when the overlay's button is pressed; while it is null, a press does nothing.
     */
    var hiAllListener: (() -> Unit)? = null

    /**
     * Holds one triple per grid cell in row-major order, index = row * 3 + column, so row 1,
     * column 2 is index 5. showRecommendDialog pairs these indexes with positions in its user
     * list.
     */
    private val _recommendItemList = ArrayList<Triple<SimpleDraweeView, TextView, TextView>>()


    /**
     * 构建主要界面
     */
    override fun createView(ui: AnkoContext<MainActivity>): View {
        _ankoContext = ui
        return with(ui) {
            relativeLayout {

                /**
                 * tab
                 */
                verticalLayout {
                    // The ids android.R.id.tabhost, tabcontent and tabs are the ones the platform
                    // TabHost looks up by id, so they have to stay as they are.
                    tabHost = fragmentTabHost {
                        id = android.R.id.tabhost
                        verticalLayout {
                            // Zero height with weight 1 makes this frame take all the height that
                            // the divider and the tab strip leave over.
                            frameLayout {
                                id = R.id.tab_content
                            }.lparams(width = matchParent, height = 0) {
                                weight = 1.0f
                            }

                            // Zero-sized, so the tabcontent frame that the TabHost requires takes
                            // no space on screen.
                            frameLayout {
                                id = android.R.id.tabcontent
                            }.lparams(width = 0, height = 0)

                            view {
                                // Gray level 0x99 with full alpha, drawn as a one-pixel line above
                                // the tab strip.
                                backgroundColor = 0x99.gray.opaque
                            }.lparams(width = matchParent, height = 1)

                            tabWidget {
                                id = android.R.id.tabs
                                orientation = LinearLayout.HORIZONTAL
                            }.lparams(width = matchParent)
                        }.lparams(width = matchParent, height = matchParent)
                    }.lparams(width = matchParent, height = matchParent)
                }.lparams(width = matchParent, height = matchParent)

                /**
                 * 推荐dialog
                 */
                _recommendLayout = relativeLayout {
                    visibility = View.GONE
                    // Black at alpha 0x44, which dims the tabs seen under the overlay.
                    backgroundColor = 0.gray.withAlpha(0x44)

                    // 捕获所有点击事件
                    onClick { }

                    verticalLayout {
                        backgroundResource = R.drawable.bg_recommend
                        gravity = Gravity.CENTER_HORIZONTAL

                        dip(10).let { padding -> setPadding(padding, padding, padding, padding) }

                        textView("\u544a\u8bc9Ta\u4eec,\u6211\u6765\u4e86") {
                            textSize = 16f
                            textColor = 0xAA.gray.opaque
                        }.lparams {
                            verticalMargin = dip(10)
                        }

                        verticalLayout {

                            // Two rows of three cells give six slots, and each cell adds its
                            // triple in this loop order, which fixes the row-major indexes.
                            for (i in 0..1) {
                                linearLayout {
                                    for (j in 0..2) {
                                        relativeLayout {
                                            val avatar = ankoView({ SimpleDraweeView(it) }, theme = 0) {
                                                hierarchy = hierarchy.apply {
                                                    setPlaceholderImageResource(R.mipmap.ic_avatar_default)
                                                    setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                                                    roundingParams = RoundingParams.fromCornersRadius(15f)
                                                }
                                            }.lparams(width = matchParent, height = matchParent)

                                            // Pinned to the bottom of the cell with
                                            // alignParentBottom, so this strip lies over the lower
                                            // edge of the avatar, which fills the whole cell.
                                            val info = linearLayout {
                                                backgroundResource = R.drawable.bg_recommend_item_text

                                                gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

                                                dip(5).let { padding ->
                                                    setPadding(padding, padding, padding, padding)
                                                }

                                                // Zero width with weight 1 gives the name all the
                                                // width the age text leaves, and a long name is cut
                                                // with an ellipsis at its end.
                                                val name = textView("\u6635\u79f0") {
                                                    textSize = 12f
                                                    textColor = Color.WHITE
                                                    singleLine = true
                                                    maxLines = 1
                                                    ellipsize = TextUtils.TruncateAt.END
                                                }.lparams(width = 0) { weight = 1f }

                                                val age = textView("\u5e74\u9f84") {
                                                    textSize = 12f
                                                    textColor = Color.WHITE
                                                    singleLine = true
                                                    maxLines = 1
                                                    ellipsize = TextUtils.TruncateAt.END
                                                }

                                                _recommendItemList.add(Triple(avatar, name, age))
                                            }.lparams(width = matchParent, height = wrapContent) {
                                                alignParentBottom()
                                            }

                                        }.lparams(width = 0, height = dip(120)) {
                                            weight = 1f
                                            // Only columns after the first get a 5dp left margin,
                                            // so there are gaps between cells but none at the
                                            // outer edges.
                                            if (j > 0) dip(5).let { margin -> leftMargin = margin }
                                        }
                                    }
                                }.lparams(width = matchParent, height = wrapContent) {
                                    // Only the second row gets a 5dp top margin, which matches the
                                    // 5dp gap between columns.
                                    if (i > 0) dip(5).let { margin -> topMargin = margin }
                                }
                            }

                        }.lparams(width = matchParent, height = wrapContent) {
                            verticalMargin = dip(10)
                        }

                        textView("\u4e00\u952e\u6253\u62db\u547c") {
                            textSize = 16f
                            textColor = Color.WHITE
                            gravity = Gravity.CENTER
                            verticalPadding = dip(10)
                            backgroundResource = R.drawable.btn_register_bg_solid
                            // throttleFirst lets the first click of each one-second window through
                            // and drops the rest: taps at 0 s, 0.4 s and 1.2 s reach the listener
                            // at 0 s and 1.2 s only.
                            clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                                hiAllListener?.invoke()
                            }
                        }.lparams(width = matchParent, height = wrapContent) {
                            verticalMargin = dip(10)
                        }
                    }.lparams(width = matchParent, height = wrapContent) {
                        horizontalMargin = dip(20)
                        centerInParent()
                    }
                }.lparams(width = matchParent, height = matchParent)
            }
        }
    }

    fun updateUnreadCount(count: Int) {

    }

    /**
     * Fills the six cells from the first six users, then shows the overlay. If the list has fewer
     * users than there are cells, it returns at once and leaves the overlay as it was; users past
     * the sixth are ignored.
     */
    fun showRecommendDialog(userList: List<User>) {
        if (userList.size < _recommendItemList.size) {
            return
        }

        _recommendItemList.forEachIndexed { index, (avatar, name, age) ->
            userList.getOrNull(index)?.let { user ->
                avatar.imageURI = user.avatar?.let { uri -> Uri.parse(uri) } ?: Uri.EMPTY
                name.text = user.name
                // The age number is shown with a fixed suffix after it.
                age.text = "${user.age}\u5c81"
            }
        }

        _recommendLayout.visibility = View.VISIBLE
    }

    fun hideRecommendDialog() {
        _recommendLayout.visibility = View.GONE
    }

    /**
     * Builds one tab indicator: an icon and a label that follow the selected state, plus a hidden
     * badge that init can set up. It uses the context stored by createView, so it must be called
     * after createView.
     */
    fun <T> tabSpec(tab: Tab<T>, init: TextView.() -> Unit = {}): View = _ankoContext.ctx.UI {
        relativeLayout {
            verticalLayout {
                verticalPadding = dip(5)
                gravity = Gravity.CENTER_HORIZONTAL
                imageView {
                    val selector = StateListDrawable()
                    // The selected state is added first because StateListDrawable uses the first
                    // entry whose states all match. If the plain enabled entry came first, it
                    // would also match selected tabs, and the selected icon would never show.
                    selector.addState(intArrayOf(android.R.attr.state_enabled, android.R.attr.state_selected),
                            resources.getDrawable(tab.ico.second)) // 选中
                    selector.addState(intArrayOf(android.R.attr.state_enabled),
                            resources.getDrawable(tab.ico.first))  // 非选中
                    setImageDrawable(selector)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                }.lparams {
                    width = dip(25)
                    height = dip(25)
                }

                textView(tab.text) {
                    textSize = 10f
                    // The same order rule applies here: selected tabs get black text and other
                    // enabled tabs gray text.
                    setTextColor(ColorStateList(arrayOf(
                            intArrayOf(android.R.attr.state_enabled, android.R.attr.state_selected), // 选中
                            intArrayOf(android.R.attr.state_enabled)     // 非选中
                    ), intArrayOf(
                            Color.BLACK,
                            Color.GRAY
                    )))
                    // Makes the paint draw the label bold without needing a bold typeface.
                    paint.isFakeBoldText = true
                }.lparams {
                    topMargin = dip(4)
                }
            }.lparams {
                centerHorizontally()
            }

            // The badge is 20dp wide with a 25dp left margin, so this frame is 45dp wide and
            // centered. The badge then runs from 2.5dp to 22.5dp right of the tab's center, over
            // the right half of the 25dp icon, and 2dp below the top.
            frameLayout {
                textView {
                    visibility = View.GONE
                    textSize = 10f
                    textColor = Color.WHITE
                    gravity = Gravity.CENTER
                    backgroundResource = R.drawable.bg_unread
                    // init runs last, so whatever the caller sets, such as visibility or text,
                    // replaces the defaults above.
                    init()
                }.lparams(width = dip(20), height = dip(20)) {
                    leftMargin = dip(25)
                    topMargin = dip(2)
                }
            }.lparams {
                centerHorizontally()
            }
        }
    }.view
}
