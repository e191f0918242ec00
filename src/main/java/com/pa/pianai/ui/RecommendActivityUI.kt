/*
 * Builds a screen with Anko that shows a deck of recommended-user cards one at a time and steps
 * through them as the user picks a question on the front card. createView must run first, because
 * it assigns the lateinit views that addData, showContent and showProgress use. addData rebuilds
 * every card into one frame layout, keeps the card views in a list in data order, and leaves only
 * the card at the current index visible. Choosing a question reports the user id and the question
 * through the onSelectQuestion callback, then slides the next card in, or calls the onComplete
 * callback when no card is left.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.pa.pianai.R
import com.pa.pianai.anko.imageURI
import com.pa.pianai.anko.placeholderImageResource
import com.pa.pianai.model.bean.Question
import com.pa.pianai.model.bean.Recommend
import com.pa.pianai.utils.DimenUtils

import java.util.concurrent.TimeUnit

import com.github.florent37.viewanimator.ViewAnimator

import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class RecommendActivityUI : AnkoComponent<Any>, AnkoLogger {

    /**
     * Lays out a title bar, then a content area and a progress area that each take weight 1. The
     * content area starts GONE, so the spinner shows until showContent is called.
     */
    override fun createView(ui: AnkoContext<Any>): View = with(ui) {
        verticalLayout {
            verticalLayout {
                backgroundResource = R.drawable.bg_primary
                // On KitKat and later, an empty frame as tall as the status bar pushes the title
                // down below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    frameLayout {
                    }.lparams(width = matchParent, height = DimenUtils.statusBarHeight)
                }

                relativeLayout {
                    // Kept so that addData and the card animation can rewrite the title with a
                    // position counter.
                    _titleView = textView {
                        text = "缘分推荐"
                        textSize = 18f
                        textColor = Color.WHITE
                    }.lparams { centerInParent() }
                }.lparams(width = matchParent, height = dip(45))
            }.lparams(width = matchParent, height = wrapContent)
            _contentView = relativeLayout {
                visibility = View.GONE
                // Clipping is off so that cards moved by translationX are still drawn outside the
                // container's bounds.
                clipChildren = false
                _cardLayout = frameLayout {
                    clipChildren = false
                }.lparams(width = matchParent, height = wrapContent) {
                    topMargin = dip(30)
                    horizontalMargin = dip(20)
                }

                linearLayout {
                    view {
                        backgroundResource = R.drawable.ic_recommend_pin
                    }.lparams(width = dip(12), height = dip(25))
                    // The zero-width space with weight 1 takes all spare width, which pushes the
                    // two pin images to opposite ends.
                    space().lparams(width = 0, height = wrapContent) {
                        weight = 1f
                    }
                    view {
                        backgroundResource = R.drawable.ic_recommend_pin
                    }.lparams(width = dip(12), height = dip(25))
                }.lparams(width = matchParent, height = wrapContent) {
                    horizontalMargin = dip(50)
                    topMargin = dip(20)
                }
            }.lparams(width = matchParent, height = 0) {
                weight = 1f
            }
            _progressView = relativeLayout {
                progressBar {

                }.lparams(width = dip(40), height = dip(40)) {
                    centerInParent()
                }
            }.lparams(width = matchParent, height = 0) {
                weight = 1f
            }
        }
    }

    private lateinit var _contentView: View
    private lateinit var _progressView: View
    /**
     * All cards are stacked in this one frame, and visibility decides which card shows.
     */
    private lateinit var _cardLayout: _FrameLayout
    private lateinit var _titleView: TextView
    /**
     * Holds the card views in the same order as the data passed to addData, so a data index finds
     * its view.
     */
    private var _recommendViewList = ArrayList<View>()
    /**
     * Index of the front card. It advances on each accepted question choice and can end one past
     * the last card.
     */
    private var _currentIndex = 0
    /**
     * Builds one card inside cardLayout and returns it. The caller sets the card's layout params
     * and visibility.
     */
    private fun cardView(cardLayout: _FrameLayout, recommend: Recommend, onSelectQuestion: (Question) -> Unit): View {
        return cardLayout.verticalLayout {
            padding = dip(20)
            backgroundResource = R.drawable.bg_rect_round_corner
            linearLayout {
                gravity = Gravity.CENTER_VERTICAL
                ankoView({ SimpleDraweeView(it) }, theme = 0) {
                    // A null avatar falls back to Uri.EMPTY, so the placeholder resource stays
                    // shown.
                    imageURI = recommend.user.avatar?.let { Uri.parse(it) } ?: Uri.EMPTY
                    hierarchy.placeholderImageResource = R.mipmap.ic_avatar_default
                    hierarchy.setRoundingParams(RoundingParams.asCircle())
                }.lparams(width = dip(100), height = dip(100))

                verticalLayout {
                    textView {
                        text = recommend.user.name ?: ""
                        textSize = 18f
                        textColor = Color.BLACK
                    }
                    textView {
                        text = "${recommend.user.age}岁 ${recommend.user.city}"
                        textSize = 15f
                        textColor = Color.GRAY
                    }.lparams {
                        topMargin = dip(10)
                    }
                }.lparams { leftMargin = dip(20) }
            }.lparams {
                width = matchParent
                topMargin = dip(20)
            }

            view {
                backgroundColor = Color.LTGRAY
            }.lparams(width = matchParent, height = 1) {
                topMargin = dip(20)
            }

            textView {
                text = "选个问题,开始和Ta聊天吧~"
                textSize = 16f
                textColor = Color.GRAY
            }.lparams {
                topMargin = dip(20)
            }

            verticalLayout {
                recommend.questions.forEachIndexed { i, question ->
                    textView {
                        text = question.question
                        textSize = 14f
                        textColor = Color.WHITE
                        gravity = Gravity.CENTER
                        verticalPadding = dip(10)
                        horizontalPadding = dip(5)
                        backgroundResource = R.drawable.btn_register_bg_solid
                        // throttleFirst passes the first click in each one-second window and drops
                        // the rest, so a quick double tap selects the question once.
                        RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                            onSelectQuestion.invoke(question)
                        }
                    }.lparams(width = matchParent) {
                        // Only rows after the first get a top margin, which spaces the buttons
                        // without a gap above the first one.
                        if (i > 0) topMargin = dip(10)
                    }
                }
            }.lparams(width = matchParent) {
                topMargin = dip(20)
            }
        }
    }

    /**
     * Replaces all cards. For example, three items with currentIndex 0 show card 0 and the title
     * counter 1/3.
     */
    fun addData(data: List<Recommend>, currentIndex: Int = 0) {
        _currentIndex = currentIndex
        _titleView.text = "缘分推荐(${_currentIndex + 1}/${data.size})"
        // Clears the old cards and their list entries so that list indexes keep matching data
        // indexes.
        _cardLayout.removeAllViews()
        _recommendViewList.clear()
        data.forEachIndexed { i, recommend ->
            cardView(_cardLayout, recommend) { question ->
                if (i != _currentIndex) { return@cardView }
                val currentView = _recommendViewList[_currentIndex]
                val nextView = _recommendViewList.getOrNull(_currentIndex + 1)
                // The index advances before the callback and the animation, so the onStop title
                // shows the new position. Choosing on card 0 of 3 sets the index to 1, and the
                // title becomes 2/3.
                _currentIndex++
                recommend.user.id?.let { id ->
                    _onSelectQuestion?.invoke(id, question)
                }
                // slide the current card out and the next one in
                nextView?.let {
                    // Over 500 ms, the current card moves left by one screen width while the next
                    // card moves from one screen width to the right back to 0.
                    ViewAnimator
                            .animate(currentView).translationX(-_cardLayout.context.resources.displayMetrics.widthPixels.toFloat()).duration(500)
                            .andAnimate(nextView).translationX(_cardLayout.context.resources.displayMetrics.widthPixels.toFloat(), 0f).duration(500)
                            .onStart {
                                nextView.visibility = View.VISIBLE
                            }
                            .onStop {
                                currentView.visibility = View.VISIBLE
                                _titleView.text = "缘分推荐(${_currentIndex + 1}/${data.size})"
                            }
                            .start()
                } ?: run {
                    _onComplete?.invoke()
                }
            }.run {
                visibility = if (i == _currentIndex) View.VISIBLE else View.GONE
                _recommendViewList.add(this)
                // Every card gets the same match-parent width and wrap-content height, since all
                // cards sit in the same frame.
                layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent)
            }
        }
    }

    /**
     * showContent and showProgress each hide one area and show the other.
     */
    fun showContent() {
        _progressView.visibility = View.GONE
        _contentView.visibility = View.VISIBLE
    }

    fun showProgress() {
        _contentView.visibility = View.GONE
        _progressView.visibility = View.VISIBLE
    }

    /**
     * The callback is read at click time, so it can be set before or after addData.
     */
    fun onSelectQuestion(callback: (Int, Question) -> Unit) {
        _onSelectQuestion = callback
    }

    private var _onSelectQuestion: ((Int, Question) -> Unit)? = null

    /**
     * This callback runs when a question is chosen on the last card.
     */
    fun onComplete(callback: () -> Unit) {
        _onComplete = callback
    }

    private var _onComplete: (() -> Unit)? = null

}
