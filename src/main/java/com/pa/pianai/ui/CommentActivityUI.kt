/*
 * Builds the comment screen for CommentActivity with Anko. The screen has a header bar with a back
 * arrow and a title, a pull-to-refresh list over the activity's commentList, and a bottom area
 * that shows either a single-line send box or a notice bar. createView must run first, because it
 * assigns the lateinit views. After that, setting isLock swaps the send box and the notice bar,
 * and notifyDataSetChanged redraws the list after the activity has changed commentList.
 * onSendComment stores the handler that receives each sent text, and can be called at any time.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.os.Build
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.editorActions
import com.pa.pianai.R
import com.pa.pianai.app.activity.CommentActivity
import com.pa.pianai.ui.adapter.CommentRecyclerAdapter
import com.pa.pianai.utils.DimenUtils

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.android.UI

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.editText
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColor
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.support.v4.onRefresh
import org.jetbrains.anko.support.v4.swipeRefreshLayout
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.centerInParent

class CommentActivityUI : AnkoComponent<CommentActivity>, AnkoLogger {
    private lateinit var _recyclerView: RecyclerView
    private lateinit var _inputView: View
    private lateinit var _noticeBarView: View
    /**
     * The starting value true does not run the setter. The layout already matches it, since the
     * input block is built GONE and the notice bar is built visible. Setting it before createView
     * touches uninitialized lateinit views and throws.
     */
    var isLock = true
        set(value) {
            field = value
            if (value) {
                _inputView.visibility = View.GONE
                _noticeBarView.visibility = View.VISIBLE
            } else {
                _inputView.visibility = View.VISIBLE
                _noticeBarView.visibility = View.GONE
            }

        }

    /**
     * Stays null until onSendComment is called; while null, a send action is dropped but the field
     * is still cleared.
     */
    private var _onSend: ((String) -> Unit)? = null

    override fun createView(ui: AnkoContext<CommentActivity>): View = with(ui) {
        verticalLayout {
            layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
            verticalLayout {
                backgroundResource = R.drawable.bg_primary
                //填充状态栏
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // An empty spacer as tall as the status bar, so the header row sits below the
                    // status bar while bg_primary extends behind it.
                    frameLayout {
                    }.lparams {
                        width = matchParent
                        height = DimenUtils.statusBarHeight
                    }

                }

                relativeLayout {
                    imageView {
                        setPadding(dip(3), dip(3), dip(3), dip(3))
                        imageResource = R.mipmap.ic_arrow_left
                        // throttleFirst passes the first click and ignores further clicks for one
                        // second, so a quick double tap calls finish only once.
                        clicks()
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe { owner.finish() }
                    }.lparams {
                        leftMargin = dip(15)
                        centerVertically()
                    }
                    textView("评论") {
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

            //评论列表
            verticalLayout {
                fitsSystemWindows = true
                swipeRefreshLayout {
                    onRefresh {
                        // No data is reloaded here. The coroutine on the UI dispatcher waits two
                        // seconds without blocking the main thread, then hides the
                        // SwipeRefreshLayout spinner.
                        async(UI) {
                            delay(2, TimeUnit.SECONDS)
                            isRefreshing = false
                        }
                    }

                    recyclerView {
                        layoutManager = LinearLayoutManager(ctx).apply {
                            orientation = LinearLayoutManager.VERTICAL
                        }
                        // The adapter reads owner.commentList directly, so the activity changes
                        // that same list and then calls notifyDataSetChanged.
                        adapter = CommentRecyclerAdapter(ctx, owner.commentList)
                        _recyclerView = this
                    }
                }.lparams {
                    width = matchParent
                    // A zero height with weight 1 gives the list whatever space is left after the
                    // input block and the notice bar.
                    height = 0
                    weight = 1f
                }
                //输入框
                verticalLayout {
                    // Starts hidden to agree with isLock = true.
                    visibility = View.GONE
                    view {
                        backgroundColor = Color.BLACK
                    }.lparams {
                        width = matchParent
                        height = 1
                    }
                    editText {
                        hint = "说点什么吧"
                        textSize = 14f
                        textColor = Color.BLACK
                        singleLine = true
                        imeOptions = EditorInfo.IME_ACTION_SEND
                        // Caps the text at 30 characters; typed or pasted text beyond that is cut
                        // off.
                        filters = arrayOf(InputFilter.LengthFilter(30))
                        // Each emission is the IME action id. Repeats within one second are
                        // ignored, and only IME_ACTION_SEND forwards the text and then clears the
                        // field.
                        editorActions()
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe {
                                    if (it == EditorInfo.IME_ACTION_SEND) {
                                        _onSend?.invoke(text.toString())
                                        text.clear()
                                    }
                                }
                    }.lparams {
                        width = matchParent
                    }


                }.lparams {
                    width = matchParent

                }.let {
                    _inputView = it
                }

                //底部的提示
                textView {
                    gravity = Gravity.CENTER
                    verticalPadding = dip(15)
                    text = "只有看过视频的用户才能评论"
                    textSize = 16f
                    textColor = Color.WHITE
                    // opaque sets full alpha on the RGB value, giving a solid background.
                    backgroundColor = 0xffda44.opaque
                }.lparams {
                    width = matchParent
                }.let {
                    _noticeBarView = it
                }

            }.lparams {
                width = matchParent
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Pulls the body up by the status bar height, on the same API levels where the
                    // header spacer was added.
                    topMargin = -DimenUtils.statusBarHeight
                }
                // Fixed height equals the screen height minus the 45dp header; at density 3 on a
                // 1920 px screen, that is 1920 − 135 = 1785 px.
                height = resources.displayMetrics.heightPixels - dip(45)
            }
        }
    }

    fun onSendComment(callback: (String) -> Unit) {
        _onSend = callback
    }

    fun notifyDataSetChanged() {
        // Rebinds every row, so it suits any change to commentList. It requires createView to have
        // set _recyclerView.
        _recyclerView.adapter.notifyDataSetChanged()
    }

}
