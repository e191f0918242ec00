/*
 * Builds, with Anko, a profile screen for another user: a scrolling page with a cover and avatar
 * header, a photo strip, the latest moment and a list of profile lines, plus a bottom chat bar, a
 * full-screen lock overlay, a toolbar floating over the page and a slide-up action menu.
 * createView must run first, because it assigns every lateinit view reference that apply,
 * showMoreDialog, hideMoreDialog and hideHiButton read. apply then pushes one User into those
 * views. From the viewer's own record in AppUtils.me it decides which sections show, which images
 * are blurred and which contact details appear. Clicks leave through the public listener
 * properties and the onBlock/onReport callbacks, most of them throttled to one per second.
 */
package com.pa.pianai.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.KITKAT
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.NestedScrollView
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.anko.setPlaceholderImageResource
import com.pa.pianai.app.activity.PersonalActivity
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.DimenUtils

import java.util.concurrent.TimeUnit

import kotlin.math.min

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.design.coordinatorLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageURI
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.support.v4.nestedScrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.withAlpha
import org.jetbrains.anko.wrapContent

/**
 * Holds no data beyond view references and callbacks, so the owning activity supplies users
 * through apply and reacts to taps through the listener properties.
 */
class PersonalActivityUI : AnkoComponent<Any>, AnkoLogger {

    /**
     * Header height in dp, passed through dip both for the header's layout height and for the
     * pixel height requested when decoding the cover. Changing it keeps the two in step, and it
     * also sets the distance over which the toolbar fades in.
     */
    internal val AVATAR_LAYOUT_HEIGHT = 330

    /**
     * _toolBar and _avatarLayout feed the scroll listener's fade range, and _moreLayout is the
     * dimmed overlay whose visibility showMoreDialog and hideMoreDialog toggle.
     */
    internal lateinit var _toolBar: View
    internal lateinit var _avatarLayout: RelativeLayout
    /**
     * Container for the photo thumbnails, which apply clears and refills on every call.
     */
    private lateinit var _galleryLayout: _LinearLayout
    internal lateinit var _moreLayout: RelativeLayout

    private lateinit var _nameView: TextView
    /**
     * Eight profile-line views, filled in createView in the same order as the array apply writes,
     * so index i names the same line in both places.
     */
    private var _infoViews = ArrayList<TextView>()
    private lateinit var _idAuthView: View
    private lateinit var _locationView: TextView
    private lateinit var _coverView: SimpleDraweeView
    private lateinit var _avatarView: SimpleDraweeView
    private lateinit var _momentTextView: TextView
    private lateinit var _momentThumbView: SimpleDraweeView
    private lateinit var _chatBar: LinearLayout
    private lateinit var _lockedView: View
    private lateinit var _noPhotoView: View
    private lateinit var _photoView: View
    private lateinit var _noMomentView: View
    private lateinit var _momentView: View
    private lateinit var _moreMenuLayout: LinearLayout

    /**
     * Chat-bar buttons in creation order. Index 1 is the second button in the list, which
     * showChatBar and hideHiButton address directly.
     */
    private var _bottomBarViews = ArrayList<View>()

    /**
     * The defaults do nothing, so a click before the owner assigns a listener is simply ignored.
     * onBottomBarClickListener receives the tapped button's label string, so callers must compare
     * against that exact text.
     */
    var onGalleryClickListener: () -> Unit = {}
    var onMomentClickListener: () -> Unit = {}
    var onBottomBarClickListener: (String) -> Unit = {}

    /**
     * Set through onBlock and onReport. While they are null, the menu rows only close the menu.
     */
    private var _onBlock: (() -> Unit)? = null
    private var _onReport: (() -> Unit)? = null

    /**
     * The root CoordinatorLayout holds the page RelativeLayout and, after it, the action-menu
     * overlay, so the overlay draws on top when visible. Inside the RelativeLayout, later children
     * draw above earlier ones: first the scroll content, then the chat bar, then the lock overlay,
     * then the toolbar.
     */
    override fun createView(ui: AnkoContext<Any>): View = with(ui) {
        coordinatorLayout {

            relativeLayout {

                nestedScrollView {
                    // Turns off the overscroll effect at both ends of the page.
                    overScrollMode = View.OVER_SCROLL_NEVER
                    // Fade the toolbar in while the header scrolls away
                    setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
                        val range = _avatarLayout.height - _toolBar.height
                        // The toolbar goes from transparent to opaque across the distance the
                        // header travels before it is covered by the toolbar. Example: a 990 px
                        // header and a 200 px toolbar give a range of 790, so scrollY 395 yields
                        // 395*255/790 = 127, about half alpha. Any scroll past 790 clamps to 255.
                        // A range of zero or less, as before layout when both heights are 0, goes
                        // straight to opaque and avoids dividing by zero.
                        val alpha = if (range > 0) (scrollY * 255 / range).coerceIn(0, 255) else 255
                        // withAlpha replaces only the alpha byte, so the primary colour's hue
                        // stays fixed while its opacity follows the scroll.
                        _toolBar.backgroundColor = _toolBar.resources.getColor(R.color.colorPrimary).withAlpha(alpha)
                    }

                    verticalLayout {

                        backgroundColor = Color.WHITE
                        // Reserves room at the end of the page so the chat bar, aligned to the
                        // bottom above the scroll view, does not cover the last profile line.
                        bottomPadding = dip(60)

                        // 头像
                        _avatarLayout = relativeLayout {
                            // The cover fills the header except its bottom 30 dp. The 80 dp avatar
                            // is aligned to the header's bottom, so it sits 50 dp over the cover
                            // and 30 dp below it.
                            _coverView = ankoView({ SimpleDraweeView(it) }, 0) {
                                hierarchy = hierarchy.apply {
                                    setPlaceholderImageResource(R.mipmap.img_mine)
                                    actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP
                                }
                            }.lparams {
                                width = matchParent
                                height = matchParent
                                bottomMargin = dip(30)
                            }

                            // The tag row rests on the cover's bottom edge, lifted by the same 30
                            // dp as the cover's margin.
                            linearLayout {
                                padding = dip(5)

                                // apply never changes this tag's text or visibility.
                                _idAuthView = textView {
                                    text = "ID认证"
                                    textSize = 12f
                                    textColor = Color.WHITE
                                    backgroundResource = R.drawable.bg_personal_tag
                                    horizontalPadding = dip(5)
                                    verticalPadding = dip(2)
                                }.lparams {
                                    width = wrapContent
                                    height = wrapContent
                                    leftMargin = dip(5)
                                }

                                // Shows placeholder text until apply writes user.city here.
                                _locationView = textView {
                                    text = "未知"
                                    textSize = 12f
                                    textColor = Color.WHITE
                                    backgroundResource = R.drawable.bg_personal_tag
                                    horizontalPadding = dip(5)
                                    verticalPadding = dip(2)
                                }.lparams {
                                    width = wrapContent
                                    height = wrapContent
                                    leftMargin = dip(5)
                                }

                            }.lparams {
                                width = wrapContent
                                height = wrapContent
                                alignParentBottom()
                                bottomMargin = dip(30)
                            }

                            // Circular avatar shown at 80 dp. apply requests it decoded at 100 dp
                            // square.
                            _avatarView = ankoView({ SimpleDraweeView(it) }, 0) {
                                hierarchy = hierarchy.apply {
                                    setPlaceholderImageResource(R.mipmap.ic_avatar_default)
                                    actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP
                                    roundingParams = RoundingParams.asCircle()
                                }
                            }.lparams {
                                width = dip(80)
                                height = dip(80)
                                alignParentBottom()
                                centerHorizontally()
                            }

                        }.lparams {
                            width = matchParent
                            height = dip(AVATAR_LAYOUT_HEIGHT)
                        }

                        // 相册
                        verticalLayout {
                            horizontalPadding = dip(15)

                            textView {
                                text = "照片"
                                textSize = 14f
                                textColor = Color.BLACK
                            }

                            _photoView = linearLayout {
                                // Starts hidden. apply shows this row and hides _noPhotoView when
                                // the user has photos, and does the reverse otherwise, so exactly
                                // one of the pair is visible after apply.
                                visibility = View.GONE
                                gravity = Gravity.CENTER_VERTICAL

                                //　RxView.clicks
                                clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                                    // throttleFirst passes the first click and drops any others
                                    // within the next second, so a double tap opens the gallery
                                    // only once.
                                    onGalleryClickListener()
                                }

                                // The thumbnails take the row's weighted width, and the arrow
                                // keeps its natural size at the right end.
                                linearLayout {
                                    _galleryLayout = this
                                    rightPadding = dip(20)
                                }.lparams {
                                    width = 0
                                    height = wrapContent
                                    weight = 1f
                                }

                                imageView {
                                    imageResource = R.mipmap.ic_arrow_right
                                }.lparams {
                                    width = wrapContent
                                    height = wrapContent
                                }

                            }.lparams {
                                width = matchParent
                                height = wrapContent
                                verticalMargin = dip(15)
                            }

                            _noPhotoView = linearLayout {
                                gravity = Gravity.CENTER_VERTICAL

                                imageView {
                                    imageResource = R.mipmap.ic_smile
                                }.lparams {
                                    width = wrapContent
                                    height = wrapContent
                                    leftMargin = dip(10)
                                }

                                textView {
                                    text = "Ta还没有上传照片"
                                    textSize = 12f
                                    // Anko's gray puts 0x99 into each colour channel, and opaque
                                    // sets full alpha.
                                    textColor = 0x99.gray.opaque
                                }.lparams {
                                    leftMargin = dip(5)
                                }

                            }.lparams {
                                width = matchParent
                                height = dip(70)
                                topMargin = dip(15)
                            }

                        }.lparams {
                            width = matchParent
                            height = wrapContent
                        }

                        view {
                            backgroundColor = 0xaa.gray.opaque
                        }.lparams {
                            width = matchParent
                            // A half-dp divider, indented 15 dp on the left.
                            height = dip(0.5f)
                            leftMargin = dip(15)
                        }

                        // 动态
                        verticalLayout {
                            gravity = Gravity.CENTER_VERTICAL
                            padding = dip(15)

                            textView {
                                text = "动态"
                                textSize = 14f
                                textColor = Color.BLACK
                            }

                            // Visible by default. apply swaps it with _momentView depending on
                            // whether the user has any moments.
                            _noMomentView = linearLayout {
                                gravity = Gravity.CENTER_VERTICAL

                                imageView {
                                    imageResource = R.mipmap.ic_smile
                                }.lparams {
                                    width = wrapContent
                                    height = wrapContent
                                    leftMargin = dip(10)
                                }

                                textView {
                                    text = "Ta还没有更新动态"
                                    textSize = 12f
                                    textColor = 0x99.gray.opaque
                                }.lparams {
                                    leftMargin = dip(5)
                                }

                            }.lparams {
                                width = matchParent
                                height = dip(70)
                                topMargin = dip(15)
                            }

                            _momentView = linearLayout {
                                visibility = View.GONE
                                gravity = Gravity.CENTER_VERTICAL

                                //　RxView.clicks
                                clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                                    onMomentClickListener()
                                }

                                relativeLayout {

                                    // Thumbnail of the first moment's video, with 3 dp rounded
                                    // corners. The overlay view and the video icon drawn above it
                                    // mark the thumbnail as a video.
                                    _momentThumbView = ankoView({ SimpleDraweeView(it) }, 0) {
                                        hierarchy = hierarchy.apply {
                                            setPlaceholderImageResource(R.mipmap.ic_avatar_default)
                                            scaleType = ImageView.ScaleType.CENTER_CROP
                                            roundingParams = RoundingParams.fromCornersRadius(dip(3).toFloat())
                                        }
                                    }.lparams {
                                        width = matchParent
                                        height = matchParent
                                    }

                                    view {
                                        backgroundResource = R.drawable.bg_personal_video
                                    }.lparams {
                                        width = matchParent
                                        height = matchParent
                                    }

                                    imageView {
                                        imageResource = R.mipmap.ic_video
                                    }.lparams {
                                        width = wrapContent
                                        height = wrapContent
                                        leftMargin = dip(10)
                                        bottomMargin = dip(5)
                                        alignParentBottom()
                                    }

                                }.lparams {
                                    width = dip(90)
                                    height = matchParent
                                }

                                // Takes the width left over between the 90 dp thumbnail and the
                                // arrow.
                                _momentTextView = textView {
                                    topPadding = dip(10)
                                    leftPadding = dip(10)
                                    text = "动态内容"
                                    textSize = 14f
                                    textColor = Color.BLACK
                                }.lparams {
                                    width = 0
                                    height = matchParent
                                    weight = 1f
                                }

                                imageView {
                                    imageResource = R.mipmap.ic_arrow_right
                                }.lparams {
                                    width = wrapContent
                                    height = wrapContent
                                }

                            }.lparams {
                                width = matchParent
                                height = dip(70)
                                topMargin = dip(15)
                            }

                        }.lparams {
                            width = matchParent
                            height = wrapContent
                        }

                        view {
                            backgroundColor = 0xaa.gray.opaque
                        }.lparams {
                            width = matchParent
                            height = dip(0.5f)
                            leftMargin = dip(15)
                        }

                        // 信息
                        verticalLayout {
                            padding = dip(15)

                            textView {
                                text = "关于TA"
                                textSize = 14f
                                textColor = Color.BLACK
                            }

                            // These eight strings only seed the views. apply overwrites all eight
                            // by index, so this count must match the array in apply.
                            listOf(
                                    "ID: xxxxxxx",
                                    "年龄: 25",
                                    "城市: 未知",
                                    "职业: 经纪人",
                                    "身高: 160cm",
                                    "个性签名: 没有个性",
                                    "手机: ",
                                    "微信: "
                            ).forEach {
                                // lparams returns the view itself, so each element added to the
                                // list is the text view, appended in list order.
                                _infoViews.add(textView {
                                    text = it
                                    textSize = 12f
                                    textColor = 0x99.gray.opaque
                                }.lparams {
                                    topMargin = dip(15)
                                })
                            }

                        }

                    }.lparams {
                        width = matchParent
                        height = wrapContent
                    }

                }.lparams {
                    width = matchParent
                    height = matchParent
                }

                // 按钮栏
                _chatBar = verticalLayout {
                    // Hidden until apply calls showChatBar. Because apply returns early for a
                    // locked user, that call never shows the bar for one.
                    visibility = View.GONE

                    view {
                        backgroundColor = Color.GRAY
                    }.lparams {
                        width = matchParent
                        height = dip(0.5f)
                    }

                    linearLayout {
                        gravity = Gravity.CENTER_VERTICAL
                        backgroundColor = Color.WHITE

                        // Each pair is a button label and its icon. The label is what
                        // onBottomBarClickListener receives, and the list order fixes the indices
                        // in _bottomBarViews.
                        listOf(
                                Pair("发消息", R.mipmap.ic_send_msg),
                                Pair("打招呼", R.mipmap.ic_hi_small)
                        ).forEach {
                            val name = it.first
                            val imgRes = it.second
                            // name is captured in each iteration, so each button reports its own
                            // label.
                            relativeLayout {
                                imageView {
                                    imageResource = imgRes
                                }.lparams {
                                    centerInParent()
                                }

                                verticalPadding = dip(15)

                                // RxView.clicks
                                clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                                    onBottomBarClickListener(name)
                                }
                            }.lparams {
                                // Zero width with weight 1 splits the row evenly. When the second
                                // button is GONE, the first button takes the whole width.
                                width = 0
                                weight = 1f
                            }.apply { _bottomBarViews.add(this) }
                        }

                    }

                }.lparams {
                    width = matchParent
                    height = wrapContent
                    alignParentBottom()
                }

                // 遮罩
                _lockedView = relativeLayout {
                    // Drawn above the page and the chat bar. Being clickable and focusable, it
                    // stops taps and focus from reaching the content underneath. The toolbar is
                    // added after it and stays on top, so the back arrow still works.
                    visibility = View.GONE
                    isClickable = true
                    isFocusable = true
                    backgroundColor = Color.WHITE

                    textView {
                        text = "该用户已被封禁"
                        textSize = 16f
                        textColor = Color.BLACK
                    }.lparams {
                        centerInParent()
                    }

                }.lparams {
                    width = matchParent
                    height = matchParent
                }

                // The toolbar is added last in the RelativeLayout so it floats over the scroll
                // view. Its background starts transparent and is later set by the scroll listener
                // and by apply.
                verticalLayout {

                    backgroundColor = Color.TRANSPARENT

                    // On KitKat and later, a spacer as tall as the status bar pushes the 45 dp row
                    // down below the status bar.
                    if (SDK_INT >= KITKAT) {
                        frameLayout {
                        }.lparams {
                            width = matchParent
                            height = DimenUtils.statusBarHeight
                        }
                    }

                    relativeLayout {

                        // The back arrow closes the screen by casting the AnkoContext owner to
                        // PersonalActivity. This component must therefore be created with such an
                        // owner, or the tap throws ClassCastException.
                        imageView {
                            imageResource = R.mipmap.ic_arrow_left
                            padding = dip(4)

                            // RxView.clicks
                            clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                                (this@with.owner as PersonalActivity).finish()
                            }

                        }.lparams {
                            centerVertically()
                            leftMargin = dip(15)
                        }

                        // Shows a placeholder until apply sets user.name.
                        _nameView = textView {
                            text = "昵称"
                            textSize = 16f
                            textColor = Color.WHITE
                        }.lparams {
                            centerInParent()
                        }

                        // Opens the block and report menu.
                        imageView {
                            imageResource = R.mipmap.ic_more
                            padding = dip(5)

                            // RxView.clicks
                            clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                                showMoreDialog()
                            }

                        }.lparams {
                            centerVertically()
                            alignParentRight()
                            rightMargin = dip(15)
                        }

                    }.lparams {
                        width = matchParent
                        height = dip(45)
                    }

                }.lparams {
                    width = matchParent
                    height = wrapContent
                }.apply { _toolBar = this }

            }.lparams {
                width = matchParent
                height = matchParent
                // An empty Behavior subclass keeps the default no-op behaviour, so the
                // CoordinatorLayout adds no dependency or scroll handling for the page.
                behavior = object : CoordinatorLayout.Behavior<View>() {}
            }

            // Full-screen overlay with a translucent black backdrop (Anko's 0.gray is black, with
            // alpha 119 of 255) and the menu pinned to its bottom. It starts GONE, and
            // showMoreDialog and hideMoreDialog animate it in and out.
            _moreLayout = relativeLayout {
                visibility = View.GONE
                backgroundColor = 0.gray.withAlpha(119)

                // Fixed height of 139.5 dp, made of three 45 dp rows, a 0.5 dp divider and a 4 dp
                // gap. The open and close animations run to and from the same figure, so changing
                // any row means updating all three places.
                _moreMenuLayout = verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    backgroundColor = Color.WHITE

                    textView {
                        gravity = Gravity.CENTER
                        text = "加入黑名单"
                        textSize = 16f
                        textColor = 0x2c82d5.opaque

                        // RxView.clicks
                        clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                            // Runs the registered block callback if there is one, then closes the
                            // menu whether or not a callback was set.
                            _onBlock?.invoke()
                            hideMoreDialog()
                        }

                    }.lparams {
                        width = matchParent
                        height = dip(45)
                    }

                    view {
                        backgroundColor = 0xcc.gray.opaque
                    }.lparams {
                        width = matchParent
                        height = dip(0.5f)
                    }

                    textView {
                        gravity = Gravity.CENTER
                        text = "举报"
                        textSize = 16f
                        textColor = Color.RED

                        // RxView.clicks
                        clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                            _onReport?.invoke()
                            hideMoreDialog()
                        }

                    }.lparams {
                        width = matchParent
                        height = dip(45)
                    }

                    // A thicker 4 dp gap separates the cancel row from the two action rows.
                    view {
                        backgroundColor = 0xcc.gray.opaque
                    }.lparams {
                        width = matchParent
                        height = dip(4)
                    }

                    textView {
                        gravity = Gravity.CENTER
                        text = "取消"
                        textSize = 16f
                        textColor = 0x2c82d5.opaque

                        // RxView.clicks
                        clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                            hideMoreDialog()
                        }

                    }.lparams {
                        width = matchParent
                        height = dip(45)
                    }

                }.lparams {
                    width = matchParent
                    height = dip(139.5f)
                    alignParentBottom()
                }

            }.lparams {
                width = matchParent
                height = matchParent
            }
        }
    }

    /**
     * Called only at the end of apply, so it reflects the latest user. A false hiEnabled hides the
     * second button at once, and a true one makes it visible again after an earlier hide.
     */
    private fun showChatBar(hiEnabled: Boolean) {
        _chatBar.visibility = View.VISIBLE
        _bottomBarViews[1].visibility = if (hiEnabled) View.VISIBLE else View.GONE
    }

    /**
     * Makes the overlay visible before animating, so the fade and slide can be seen. Both
     * animations run together for 300 ms: the backdrop goes from transparent to the dim colour and
     * the menu height from 0 to 139.5 dp. The backdrop's closing handler is attached only when the
     * animation stops, so a tap made while the menu opens does not start a close.
     */
    private fun showMoreDialog() {
        _moreLayout.visibility = View.VISIBLE
        ViewAnimator
                .animate(_moreLayout)
                .backgroundColor(Color.TRANSPARENT, 0.gray.withAlpha(119))
                .duration(300)
                .andAnimate(_moreMenuLayout)
                .dp()
                .height(0f, 139.5f)
                .duration(300)
                .onStop {
                    // Once open, tapping the dimmed backdrop closes the menu
                    _moreLayout.clicks().subscribe { hideMoreDialog() }
                }
                .start()
    }

    /**
     * Runs the same two 300 ms animations in reverse. The overlay is set GONE only when they stop,
     * so it stays drawn for the whole fade. Each menu row and the backdrop call this, and it is
     * internal so the activity can close the menu as well.
     */
    internal fun hideMoreDialog() {
        // Backdrop taps do nothing while the menu is closing
        _moreLayout
                .clicks()
                .subscribe { }

        ViewAnimator
                .animate(_moreLayout)
                .backgroundColor(0.gray.withAlpha(119), Color.TRANSPARENT)
                .duration(300)
                .andAnimate(_moreMenuLayout)
                .dp()
                .height(139.5f, 0f)
                .duration(300)
                .onStop { _moreLayout.visibility = View.GONE }
                .start()
    }

    /**
     * Fades the second chat-bar button from alpha 1 to 0 over 500 ms, then sets it GONE so the
     * first button widens to fill the row.
     */
    fun hideHiButton() {
        ViewAnimator
                .animate(_bottomBarViews[1])
                .fadeOut()
                .custom(AnimationListener.Update<View> { view, value -> view.alpha = value }, 1f, 0f)
                .duration(500)
                .onStop {
                    _bottomBarViews[1].visibility = View.GONE
                }
                .start()
    }

    /**
     * Replaces any earlier callback. It is invoked when the block row is tapped, just before the
     * menu closes.
     */
    fun onBlock(callback: () -> Unit) {
        _onBlock = callback
    }

    fun onReport(callback: () -> Unit) {
        _onReport = callback
    }

    /**
     * The lint check is suppressed because every profile line is built with string templates.
     */
    @SuppressLint("SetTextI18n")
    fun apply(user: User) {
        // The viewer's own VIP level. With no logged-in user it counts as 0, which withholds
        // contact details and blurs the moment thumbnail below.
        val myVipState = AppUtils.me?.vipState ?: 0

        // Any positive state locks the profile. The toolbar is made opaque regardless of scroll,
        // the lock overlay is shown, and the method returns before touching any other view, so
        // showChatBar is not called.
        if (user.state > 0) {
            _toolBar.backgroundColor = _toolBar.resources.getColor(R.color.colorPrimary).opaque
            _lockedView.visibility = View.VISIBLE
            return
        } else {
            // A state of 0 or below clears a lock left by a previous apply call.
            _lockedView.visibility = View.GONE
        }

        _nameView.text = user.name

        _locationView.text = user.city

        val avatar = user.avatar
        // A null or empty avatar clears the image so the placeholder shows. Otherwise Fresco
        // decodes it at 100 dp square in pixels, and passing the old controller lets Fresco reuse
        // it instead of building a new one.
        if (!avatar.isNullOrEmpty()) {
            _avatarView.controller = Fresco
                    .newDraweeControllerBuilder()
                    .setOldController(_avatarView.controller)
                    .setImageRequest(
                            ImageRequestBuilder
                                    .newBuilderWithSource(Uri.parse(avatar))
                                    .setResizeOptions(ResizeOptions(_avatarView.dip(100), _avatarView.dip(100)))
                                    .build()
                    )
                    .build()
        } else {
            _avatarView.imageURI = null
        }

        val cover = user.cover
        if (!cover.isNullOrEmpty()) {
            // The cover is decoded at no more than screen width by header height. For example, a
            // 1080 px wide screen at density 3 requests 1080 by 990 px.
            _coverView.controller = Fresco
                    .newDraweeControllerBuilder()
                    .setOldController(_coverView.controller)
                    .setImageRequest(
                            ImageRequestBuilder
                                    .newBuilderWithSource(Uri.parse(cover))
                                    .setResizeOptions(ResizeOptions(_coverView.resources.displayMetrics.widthPixels, _coverView.dip(AVATAR_LAYOUT_HEIGHT)))
                                    .build()
                    )
                    .build()
        } else {
            _coverView.imageURI = null
        }

        _infoViews[0].text = "ID: ${user.id}"

        // Entry i is written into view i, so the order and count must match the eight views seeded
        // in createView. Missing optional fields show a fixed placeholder string, and height gets
        // its cm suffix only when present, so 170 becomes 身高: 170cm. Phone and WeChat lines are
        // resolved in this order: a non-VIP viewer gets the VIP-only text; otherwise the owner's
        // visibility flag picks either the value (or the placeholder) or the private text.
        arrayOf(
                "ID: ${user.id}",
                "年龄: ${user.age ?: "未填写"}",
                "城市: ${user.city}",
                "职业: ${user.occupation ?: "未填写"}",
                "身高: ${user.height?.let { "${it}cm" } ?: "未填写"}",
                "个性签名: ${user.autograph ?: ""}",
                "手机: ${if (myVipState > 0) if (user.mobileVisible) user.mobile ?: "未填写" else "保密" else "仅对VIP用户开放"}",
                "微信: ${if (myVipState > 0) if (user.wxVisible) user.wx ?: "未填写" else "保密" else "仅对VIP用户开放"}"

        ).forEachIndexed { index, s -> _infoViews[index].text = s }

        // Shows the photo row only when there is at least one photo. The gallery is emptied first,
        // so repeated apply calls replace the thumbnails instead of appending to them.
        if (user.photos.isNotEmpty()) {
            _photoView.visibility = View.VISIBLE
            _noPhotoView.visibility = View.GONE

            _galleryLayout.removeAllViewsInLayout()

            with(_galleryLayout) {
                // The range is capped at index 3. With 2 photos it is 0..1, giving two thumbnails;
                // with 6 photos it is 0..3, giving four.
                for (i in 0..min(user.photos.size - 1, 3)) { // 最多显示4张照片
                    ankoView({ SimpleDraweeView(it) }, 0) {

                        hierarchy = hierarchy.apply {
                            setPlaceholderImageResource(R.mipmap.ic_avatar_default)
                            scaleType = ImageView.ScaleType.CENTER_CROP
                        }

                        controller = Fresco
                                .newDraweeControllerBuilder()
                                .setOldController(controller)
                                .setImageRequest(
                                        ImageRequestBuilder
                                                .newBuilderWithSource(Uri.parse(user.photos[i].url))
                                                .setResizeOptions(ResizeOptions(dip(128), dip(128)))
                                                .let {
                                                    // Without a logged-in user every photo is blurred
                                                    val blur = AppUtils.me?.let {
                                                        // For a logged-in viewer, the first photo (i = 0) is
                                                        // always sharp. Later photos are blurred for a male
                                                        // viewer whose vipState is below 1 and for a female
                                                        // viewer whose authState is below 2. Example: a
                                                        // female viewer with authState 1 sees photo 0 sharp
                                                        // and photos 1 to 3 blurred.
                                                        when (it.gender) {
                                                            Gender.Male -> myVipState < 1
                                                            Gender.Female -> it.authState < 2
                                                        } && i > 0
                                                    } ?: true

                                                    if (blur) {
                                                        // Applies a box blur with radius 30 to the decoded
                                                        // bitmap before it is shown.
                                                        it.setPostprocessor(IterativeBoxBlurPostProcessor(30))
                                                    } else {
                                                        it
                                                    }
                                                }
                                                .build()
                                )
                                .build()

                    }.lparams {
                        width = dip(85)
                        height = dip(70)
                        // Only photos after the first get a 10 dp gap, so the strip starts flush
                        // with the row's edge.
                        if (i > 0) {
                            leftMargin = dip(10)
                        }
                    }
                }
            }
        } else {
            _noPhotoView.visibility = View.VISIBLE
            _photoView.visibility = View.GONE
        }

        // Only the first moment is shown, and its video thumbnail is read without a check, so each
        // moment reaching here must carry a video.
        if (user.moments.isNotEmpty()) {
            _momentView.visibility = View.VISIBLE
            _noMomentView.visibility = View.GONE

            user.moments[0].let { moment ->
                _momentTextView.text = moment.text

                _momentThumbView.controller = Fresco
                        .newDraweeControllerBuilder()
                        .setOldController(_momentThumbView.controller)
                        .setImageRequest(
                                ImageRequestBuilder
                                        .newBuilderWithSource(Uri.parse(moment.video.thumb))
                                        .setResizeOptions(ResizeOptions(_momentThumbView.dip(128), _momentThumbView.dip(128)))
                                        .let {
                                            // Unlike the photo blur, this one depends only on the
                                            // viewer's VIP level, whatever the viewer's gender or
                                            // auth state, and a missing viewer counts as non-VIP.
                                            if (myVipState < 1) {
                                                it.setPostprocessor(IterativeBoxBlurPostProcessor(30))
                                            } else {
                                                it
                                            }
                                        }
                                        .build()
                        )
                        .build()
            }

        } else {
            _noMomentView.visibility = View.VISIBLE
            _momentView.visibility = View.GONE
        }

        // Runs last, so the chat bar appears only for unlocked users and only after every section
        // has been filled.
        showChatBar(user.hiEnabled)
    }
}
