/*
 * Builds the recent-visitors screen for VisitorActivity with the Anko DSL and switches it between
 * a member and a non-member view of the visitors read from PreferenceUtils.visitors. createView
 * must run first: it builds a header and two stacked panels, and it stores the views that the two
 * show methods later fill in the lateinit fields. showNormalView hides the VIP panel and fills a
 * last-visitor card, a remaining-count label and five avatar slots. showVIPView hides the other
 * panel and copies visitors that have an id into the list behind the RecyclerView adapter. Buttons
 * throttle their clicks and either close the activity or open ChargeActivity, and tapping a list
 * row opens PersonalActivity with that visitor's id.
 */
package com.pa.pianai.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.anko.imageURI
import com.pa.pianai.anko.placeholderImageResource
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.activity.PersonalActivity
import com.pa.pianai.app.activity.VisitorActivity
import com.pa.pianai.model.bean.User
import com.pa.pianai.ui.adapter.VisitorRecyclerAdapter
import com.pa.pianai.utils.DimenUtils
import com.pa.pianai.utils.PreferenceUtils

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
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
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView

/**
 * Holds references to views created inside createView, so both show methods throw
 * UninitializedPropertyAccessException if they are called before createView has returned.
 */
class VisitorActivityUI : AnkoComponent<VisitorActivity>, AnkoLogger {
    private lateinit var _vipView: View     // VIP展示界面
    private lateinit var _normalView: View  // 非VIP展示界面
    private lateinit var _vEmptyView: View  // vip用户没人访问的展示界面
    private lateinit var _nLastVisitorView: View    // 展示最后一位访客
    private lateinit var _nLastAvatarView: SimpleDraweeView     // 最后一位的头像
    private lateinit var _nLastNameView: TextView               // 最后一位的名字
    private lateinit var _nLastAgeView: TextView                // 最后一位的年龄
    private lateinit var _nLastHeightView: TextView             // 最后一位的身高
    private lateinit var _nLeftVisitorsCountView: TextView      // 还有{$x}人
    private lateinit var _vRecyclerView: RecyclerView           // vip展示用户列表
    /**
     * Filled during createView in column order 0 to 4, so index i here receives visitor i in
     * showNormalView.
     */
    private val _nVisitorLast: MutableList<SimpleDraweeView> = arrayListOf()// 5位访客头像列表
    /**
     * The same list instance is passed to VisitorRecyclerAdapter, so showVIPView must change its
     * contents in place for the adapter to see new data.
     */
    private val _visitors: MutableList<User> = arrayListOf()                // 用于列表展示的数据源

    // 非VIP展示访客个数
    fun showNormalView() {
        // Reads the stored list once into a local copy, and the loop and the last-visitor card use
        // that copy.
        val visitors = PreferenceUtils.visitors
        _vipView.visibility = View.GONE
        _normalView.visibility = View.VISIBLE
        var i = 0
        // Sets the default label first, so with no visitors the count still reads "5人" while the
        // last-visitor card is hidden.
        _nLeftVisitorsCountView.text = "5人"
        if (visitors.size > 0) {
            _nLastVisitorView.visibility = View.VISIBLE
            // The count leaves out the visitor shown in the card. For example, 4 stored visitors
            // give "3人".
            _nLeftVisitorsCountView.text = "${PreferenceUtils.visitors.size - 1}人"

            // Only slots whose index is below size - 1 get an image. With 4 visitors, slots 0 to 2
            // get visitors 0 to 2, while slots 3 and 4 are not touched and keep whatever they
            // showed before.
            for (avatarView in _nVisitorLast) {   // 显示除最后一位外的前5位访客头像
                if (i < visitors.size - 1 ) {
                    val url : String? = visitors[i].avatar
                    // The local url is null-checked so that Uri.parse never receives null, and a
                    // missing avatar becomes Uri.EMPTY instead.
                    avatarView.imageURI = if (url == null)  Uri.EMPTY else Uri.parse(url)
                }
                i++
            }
            // The entry returned by last fills the upper card. It is safe to read here only
            // because the size check above ruled out an empty list.
            val last = visitors.last
            _nLastAvatarView.imageURI = if (last.avatar == null) Uri.EMPTY else Uri.parse(last.avatar)
            _nLastNameView.text = last.name
            // A null age or height shows "保密" in place of a number, and a known height gets a "cm"
            // suffix, so 170 becomes "170cm".
            _nLastAgeView.text = last.age?.toString() ?: "保密"
            _nLastHeightView.text = last.height?.let { "${it}cm" } ?: "保密"
        } else {
            // With no stored visitors the whole card is removed from layout (GONE), not just
            // blanked.
            _nLastVisitorView.visibility = View.GONE
        }
    }

    // VIP展示访客个数
    fun showVIPView() {
        _vipView.visibility = View.VISIBLE
        _normalView.visibility = View.GONE
        // Visitors without an id are dropped, so every row in the member list has an id for the
        // click handler to send to PersonalActivity.
        val visitors = PreferenceUtils.visitors.filter { it.id != null }
        if (!visitors.isEmpty()) {
            _vEmptyView.visibility = View.GONE
            _vRecyclerView.visibility = View.VISIBLE
            // Clears and refills the shared list instead of replacing it, because the adapter
            // holds this exact instance. notifyDataSetChanged then redraws every row.
            _visitors.clear()
            _visitors.addAll(visitors)
            _vRecyclerView.adapter.notifyDataSetChanged()
        } else {
            // The empty message and the list sit on top of each other in the same RelativeLayout,
            // so exactly one of them is made visible.
            _vEmptyView.visibility = View.VISIBLE
            _vRecyclerView.visibility = View.GONE
        }
    }


    /**
     * Builds the whole tree: a gradient header, then the non-member ScrollView and the member
     * RelativeLayout. Each of the two panels has height 0 and weight 1, so whichever one is
     * visible fills the space below the header.
     */
    override fun createView(ui: AnkoContext<VisitorActivity>): View = with(ui) {
        verticalLayout {    // 最外层容器

            verticalLayout { // 头部渐变
                backgroundResource = R.drawable.bg_primary

                // On KITKAT and later, a frame as tall as DimenUtils.statusBarHeight pushes the
                // title row below the status bar area.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {   //透明状态栏占位
                    frameLayout {
                    }.lparams {
                        width = matchParent
                        height = DimenUtils.statusBarHeight
                    }
                }
                relativeLayout {    // 标题回退
                    imageView {
                        imageResource = R.mipmap.ic_arrow_left
                        val innerPadding = dip(3)
                        setPadding(innerPadding, innerPadding, innerPadding, innerPadding)
                        // throttleFirst passes only the first click in each one-second window, so
                        // a quick double tap calls owner.finish() only once.
                        clicks()
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe { owner.finish() }

                    }.lparams {
                        leftMargin = dip(15)
                        centerVertically()
                    }

                    textView {
                        text = "最近来访"
                        textSize = 18f
                        textColor = Color.WHITE
                    }.lparams {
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

            // 全部布局容器，非VIP界面
            _normalView = scrollView {
                // Starts hidden, so until one of the show methods runs, only the member panel
                // (visible by default) is on screen.
                visibility = View.GONE

                verticalLayout {    // 主展示面板
                    backgroundColor = Color.WHITE

                    _nLastVisitorView = linearLayout {  // 最后一位访客展示面
                        padding = dip(10)
                        // theme = 0 creates the SimpleDraweeView without wrapping its context in a
                        // different theme. The hierarchy is then set to center-crop the image,
                        // clip it to a circle and show the default avatar as its placeholder.
                        ankoView({ SimpleDraweeView(it) }, theme = 0) {
                            hierarchy = hierarchy.apply {
                                setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                                placeholderImageResource = R.mipmap.ic_avatar_default
                                roundingParams = RoundingParams.asCircle()
                            }
                            _nLastAvatarView = this

                        }.lparams {
                            // 头像参数
                            width = dip(60)
                            height = dip(60)
                        }
                        verticalLayout {
                            // 用户信息面板，姓名，年龄，身高
                            textView {
                                // "昵称" and the "25" below are placeholder text that showNormalView
                                // overwrites with the last visitor's name and age.
                                text = "昵称"
                                _nLastNameView = this
                                textSize = 14f
                                textColor = Color.BLACK

                            }.lparams {
                                topMargin = dip(2)
                            }
                            // A zero-height space with weight 1 takes the spare height of the info
                            // column, which pushes the age and height tags to the bottom edge of
                            // the 60dp avatar row.
                            space().lparams {
                                height = 0
                                weight = 1f
                                width = matchParent
                            }
                            linearLayout {
                                // 平铺年龄和身高
                                textView {
                                    text = "25"
                                    _nLastAgeView = this
                                    textColor = Color.WHITE
                                    textSize = 10f
                                    // opaque sets the alpha byte to full, so the tag background
                                    // colour is drawn with no transparency.
                                    backgroundColor = 0xf8b8c8.opaque
                                    verticalPadding = dip(1)
                                    horizontalPadding = dip(4)
                                }
                                textView {
                                    _nLastHeightView = this
                                    textColor = Color.WHITE
                                    textSize = 10f
                                    backgroundColor = 0xb9e9f5.opaque
                                    verticalPadding = dip(1)
                                    horizontalPadding = dip(4)
                                }.lparams {
                                    leftMargin = dip(4)
                                }
                            }.lparams {
                                width = matchParent
                                height = wrapContent
                            }

                        }.lparams {
                            // Width 0 with weight 1 lets the info column take all the row width
                            // left over after the avatar and the time label.
                            width = 0
                            height = matchParent
                            weight = 1f
                            leftMargin = dip(10)
                        }
                        textView {
                            // 最近一次访问时间
                            visibility = View.INVISIBLE
                            text = "时间"
                            textSize = 14f
                            textColor = Color.GRAY
                        }.lparams {
                            rightMargin = dip(10)
                        }
                    }.lparams {
                        width = matchParent
                        height = wrapContent
                    }

                    view() {
                        backgroundColor = gray(0xaa).opaque

                    }.lparams {
                        width = matchParent
                        // Height 1 is one raw pixel, not dip, so the divider line stays one pixel
                        // thick on every screen density.
                        height = 1
                        verticalMargin = dip(10)
                        horizontalMargin = dip(20)
                    }

                    verticalLayout { // 总人数
                        gravity = Gravity.CENTER_HORIZONTAL
                        verticalPadding = dip(10)

                        linearLayout {
                            textView {
                                text = "还有"
                                textSize = 15f
                                textColor = Color.BLACK
                            }.lparams {
                                width = wrapContent
                                height = wrapContent
                            }
                            textView {
                                text = "5人"
                                _nLeftVisitorsCountView = this
                                textSize = 18f
                                textColor = Color.RED
                            }.lparams {
                                width = wrapContent
                                height = wrapContent
                                horizontalMargin = dip(3)
                            }
                            textView {
                                text = "来访"
                                textSize = 15f
                                textColor = Color.BLACK
                            }.lparams {
                                width = wrapContent
                                height = wrapContent
                            }
                        }.lparams {
                            width = wrapContent
                            height = wrapContent
                        }
                        textView { // 开通VIP标语
                            text = "开通会员查看所有访问您的人"
                            textSize = 15f
                            textColor = Color.RED
                        }.lparams {
                            width = wrapContent
                            height = wrapContent
                            topMargin = dip(2)
                        }
                        textView {  // 立即开通
                            text = "立即开通"
                            textSize = 16f
                            textColor = Color.WHITE
                            backgroundResource = R.drawable.btn_click_to_binding
                            gravity = Gravity.CENTER
                            verticalPadding = dip(3)
                            horizontalPadding = dip(10)

                            // Tapping is throttled to one start per second, so a double tap does
                            // not stack two ChargeActivity instances.
                            clicks()
                                    .throttleFirst(1, TimeUnit.SECONDS)
                                    .subscribe { ctx.startActivity<ChargeActivity>() }

                        }.lparams {
                            width = wrapContent
                            height = wrapContent
                            topMargin = dip(10)
                        }
                    }.lparams {
                        width = matchParent
                        height = wrapContent
                    }

                    verticalLayout {    // 头像墙
                        backgroundColor = 0xffdec6.opaque
                        horizontalPadding = dip(10)

                        relativeLayout {
                            backgroundResource = R.drawable.bg_visitor_round_circle
                            linearLayout {
                                padding = dip(10)
                                // Builds five equal-width columns; the index it decides the order
                                // in which avatars join _nVisitorLast and which columns get online
                                // markers.
                                0.until(5).forEach {
                                    verticalLayout {
                                        gravity = Gravity.CENTER_HORIZONTAL

                                        relativeLayout {

                                            ankoView({ SimpleDraweeView(it) }, theme = 0) {
                                                hierarchy = hierarchy.apply {
                                                    setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                                                    roundingParams = RoundingParams.asCircle()
                                                    placeholderImageResource = R.mipmap.ic_avatar_default
                                                }
                                                // Adding in build order keeps _nVisitorLast in step
                                                // with the column order, so slot 0 is the leftmost
                                                // avatar.
                                                _nVisitorLast.add(this)

                                            }.lparams {
                                                width = matchParent
                                                height = matchParent
                                            }

                                            imageView {
                                                imageResource = R.drawable.shape_online_dot
                                                // The online dot and its label are hidden for
                                                // columns 0, 2 and 4 and shown only for columns 1
                                                // and 3. This depends on the column index alone, not
                                                // on any visitor data, and INVISIBLE keeps the
                                                // columns aligned.
                                                if (it % 2 == 0) visibility = View.INVISIBLE
                                            }.lparams {
                                                width = dip(10)
                                                height = dip(10)
                                                rightMargin = dip(5)
                                                bottomMargin = dip(5)
                                                alignParentRight()
                                                alignParentBottom()
                                            }

                                        }.lparams {
                                            width = dip(50)
                                            height = dip(50)
                                        }
                                        textView {
                                            text = "当前在线"
                                            textSize = 10f
                                            textColor = Color.WHITE
                                            backgroundResource = R.drawable.bg_online_text
                                            horizontalPadding = dip(4)
                                            if (it % 2 == 0) visibility = View.INVISIBLE
                                        }.lparams {
                                            topMargin = dip(4)
                                        }
                                    }.lparams {
                                        // Width 0 with weight 1 splits the row into five equal
                                        // columns whatever the screen width.
                                        width = 0
                                        weight = 1f
                                    }
                                }

                            }.lparams {
                                width = matchParent
                                centerVertically()
                            }

                            textView {
                                text = "VIP"
                                textSize = 12f
                                textColor = Color.WHITE
                                gravity = Gravity.CENTER
                                backgroundColor = Color.RED

                                // Turns the label -45 degrees and shifts it 18dp right and 5dp up
                                // from the bottom-right corner, so it crosses that corner like a
                                // ribbon.
                                rotation = -45f
                                translationX = dip(18).toFloat()
                                translationY = dip(-5).toFloat()
                            }.lparams {
                                width = dip(60)
                                alignParentRight()
                                alignParentBottom()
                            }
                        }.lparams {
                            width = matchParent
                            topMargin = dip(20)
                        }
                        verticalLayout { //  开通会员提示，可以获得啥
                            backgroundResource = R.drawable.bg_visitor_round_circle
                            gravity = Gravity.CENTER_HORIZONTAL
                            verticalPadding = dip(30)
                            textView {
                                text = "开通会员,你还能得到什么？"
                                textSize = 20f
                                textColor = Color.RED
                            }.lparams()

                            verticalLayout {
                                // Each pair holds a caption and its icon. Inside let, it is this
                                // list, while i and j are named so they do not shadow it.
                                listOf(
                                        Pair("查看联系方式", R.mipmap.ic_customer_1),
                                        Pair("置顶消息", R.mipmap.ic_customer_2),
                                        Pair("查看私密相册", R.mipmap.ic_customer_3),
                                        Pair("尊贵身份标识", R.mipmap.ic_customer_4),
                                        Pair("查看最近访客", R.mipmap.ic_customer_5),
                                        Pair("更多推荐结果", R.mipmap.ic_customer_6),
                                        Pair("8倍曝光", R.mipmap.ic_customer_7),
                                        Pair("双向匹配", R.mipmap.ic_customer_8),
                                        Pair("红包特权", R.mipmap.ic_customer_9))
                                        .let {
                                            (0.until(it.size / 3)).forEach { i ->

                                                linearLayout {

                                                    (0.until(3)).forEach { j ->

                                                        verticalLayout {
                                                            gravity = Gravity.CENTER_HORIZONTAL
                                                            imageView {
                                                                // The index 3 * i + j walks the list row by row: row
                                                                // 1, column 2 gives index 5, "更多推荐结果". The row count
                                                                // is it.size / 3, so with nine entries this gives
                                                                // three full rows.
                                                                imageResource = it[3 * i + j].second
                                                            }
                                                            textView {
                                                                text = it[3 * i + j].first
                                                                textSize = 13f
                                                                textColor = Color.BLACK

                                                            }.lparams {
                                                                topMargin = dip(5)
                                                            }
                                                        }.lparams {
                                                            width = 0
                                                            weight = 1f
                                                        }
                                                    }
                                                }.apply {
                                                    // Row layout params are set directly rather than
                                                    // through lparams, and every row after the first
                                                    // gets a 30dp top margin, so only the gaps between
                                                    // rows are spaced.
                                                    layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
                                                        if (i > 0) topMargin = dip(30)
                                                    }
                                                }
                                            }
                                        }

                            }.lparams {
                                width = matchParent
                                topMargin = dip(30)
                            }

                        }.lparams {
                            width = matchParent
                            topMargin = dip(20)
                        }
                        textView {
                            text = "立即开通"
                            textSize = 18f
                            textColor = Color.WHITE
                            backgroundResource = R.drawable.btn_register_bg_solid
                            gravity = Gravity.CENTER
                            verticalPadding = dip(10)

                            // Same throttled path to ChargeActivity as the smaller button higher
                            // up in the panel.
                            clicks()
                                    .throttleFirst(1, TimeUnit.SECONDS)
                                    .subscribe { ctx.startActivity<ChargeActivity>() }

                        }.lparams {
                            width = matchParent
                            verticalMargin = dip(20)
                        }
                    }.lparams {
                        width = matchParent
                    }
                }.lparams {
                    width = matchParent
                }
            }.lparams {
                width = matchParent
                height = 0
                weight = 1f
            }

            // VIP服务中心界面
            _vipView = relativeLayout {

                _vRecyclerView = recyclerView {
                    // OVER_SCROLL_NEVER turns off the edge glow when the list is dragged past
                    // either end.
                    overScrollMode = View.OVER_SCROLL_NEVER
                    layoutManager = LinearLayoutManager(ctx)
                    // The adapter receives _visitors itself, so refills in showVIPView reach it
                    // without a new adapter being set.
                    adapter = VisitorRecyclerAdapter(ctx, _visitors).apply {
                        // The id check still uses let, so a user without an id opens nothing.
                        // showVIPView already filters such users out.
                        onItemClickListener = { user -> user.id?.let { ctx.startActivity<PersonalActivity>("id" to it) } }
                    }

                    // 列表数据分割线装饰器
                    addItemDecoration(object : RecyclerView.ItemDecoration() {
                        // Line thickness in raw pixels, used for the bottom edge of each line.
                        var dividerHeight = 2
                        // Created on the first draw, then reused for every line.
                        private val _divider: ColorDrawable by lazy { ColorDrawable(gray(0xec).opaque) }

                        // Runs before the children are drawn and paints one line under each child
                        // currently attached. No getItemOffsets override reserves room for it, so
                        // the line lies in the space where the next item starts.
                        override fun onDraw(c: Canvas, parent: RecyclerView?, state: RecyclerView.State?) {
                            if (parent == null) return
                            // Lines start 10dp inside the left padding but run all the way to the
                            // right padding, so they are indented on the left only.
                            val left = parent.paddingLeft + dip(10)
                            val right = parent.width - parent.paddingRight

                            (parent).apply {
                                (0.until(childCount)).forEach {
                                    val child = getChildAt(it);
                                    val params = child.layoutParams as RecyclerView.LayoutParams
                                    // The line begins just past the child's bottom margin. With a
                                    // child bottom of 120 and no margin it covers 120 to 122.
                                    val top = child.bottom + params.bottomMargin
                                    val bottom = top + dividerHeight

                                    _divider.setBounds(left, top, right, bottom);
                                    _divider.draw(c);
                                }
                            }
                        }
                    })
                }.lparams {
                    width = matchParent
                    height = matchParent
                }

                // The empty message fills the same area as the list and is shown only when
                // showVIPView finds no visitor with an id.
                _vEmptyView = relativeLayout {
                    textView {
                        text = "暂时还没有人访问过您"
                        textSize = 18f
                        textColor = gray(0xaa).opaque

                    }.lparams {
                        centerInParent()
                    }
                }.lparams {
                    width = matchParent
                    height = matchParent
                }

            }.lparams {
                width = matchParent
                height = 0
                weight = 1f
            }
        }
    }
}
