/*
 * Builds the moments screen with Anko: a header (an optional status-bar spacer, a back arrow, a
 * title and an upload button that starts hidden) over a container that fills the remaining height.
 * createView must run first, since it stores the context and assigns the lateinit views that apply
 * later updates. apply reads the owner activity's isMe to set the title and show or hide the
 * upload button, then puts a PersonalMomentFragment for the given user into the container.
 * onUpload registers the action that upload clicks run.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.pa.pianai.R
import com.pa.pianai.app.activity.MomentsActivity
import com.pa.pianai.app.fragment.PersonalMomentFragment
import com.pa.pianai.utils.DimenUtils

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.support.v4.withArguments

class MomentsActivityUI: AnkoComponent<MomentsActivity> {

    /**
     * Stored by createView; until then apply finds it null and does nothing.
     */
    private var _ankoContext: AnkoContext<MomentsActivity>? = null
    private lateinit var _titleView: TextView
    private lateinit var _uploadBtn: View

    /**
     * Read at click time, so a callback set before or after createView is used; with none set, a
     * click does nothing.
     */
    private var _onUpload: (() -> Unit)? = null

    override fun createView(ui: AnkoContext<MomentsActivity>) = with(ui) {

        this@MomentsActivityUI._ankoContext = this

        verticalLayout {

            verticalLayout {
                backgroundResource = R.drawable.bg_primary

                // The spacer as tall as the status bar is added only on API 19 and above; on older
                // versions the header row starts right at the top.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view {
                        layoutParams = LinearLayout.LayoutParams(matchParent, DimenUtils.statusBarHeight)
                    }
                }

                relativeLayout {

                    imageView {
                        padding = dip(3)
                        imageResource = R.mipmap.ic_arrow_left
                        // throttleFirst passes only the first click in each one-second window, so
                        // a quick double tap calls finish once.
                        RxView.clicks(this).map(VoidToUnit)
                                .throttleFirst(1L, TimeUnit.SECONDS)
                                .subscribe { ui.owner.finish() }
                    }.lparams {
                        centerVertically()
                        leftMargin = dip(15)
                    }

                    _titleView = textView {
                        textSize = 18f
                        textColor = Color.WHITE
                    }.lparams {
                        centerInParent()
                    }

                    _uploadBtn = imageView {
                        // Stays hidden unless apply finds that the owner is the current user.
                        visibility = View.GONE
                        imageResource = R.mipmap.ic_upload_video
                        RxView.clicks(this).map(VoidToUnit)
                                .throttleFirst(1L, TimeUnit.SECONDS)
                                .subscribe { this@MomentsActivityUI._onUpload?.let { it() } }
                    }.lparams {
                        centerVertically()
                        alignParentRight()
                        rightMargin = dip(15)
                    }

                }.lparams {
                    width = matchParent
                    height = dip(45)
                }

            }.lparams { width = matchParent }

            frameLayout {
                // apply uses this id as the replace target for the moments fragment.
                id = R.id.moment_list
            }.lparams {
                width = matchParent
                // With height 0 and weight 1, the container takes all the height left below the
                // header.
                weight = 1f
                height = 0
            }
        }
    }

    fun onUpload(callback: () -> Unit) {
        this._onUpload = callback
    }

    /**
     * Each call replaces the fragment in the container rather than adding one, so repeated calls
     * leave a single list for the latest userId.
     */
    fun apply(userId: Int) {
        this._ankoContext?.owner?.let {
            val isMe = it.isMe()
            _titleView.text = if (isMe) "我的动态" else "动态"
            _uploadBtn.visibility = if (isMe) View.VISIBLE else View.GONE
            it.supportFragmentManager.beginTransaction()?.let { transaction ->
                val fragment = PersonalMomentFragment()
                        .withArguments("user_id" to userId)
                transaction.replace(R.id.moment_list, fragment)
                transaction.commit()
            }
        }
    }
}
