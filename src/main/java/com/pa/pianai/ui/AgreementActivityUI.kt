/*
 * Builds the agreement screen with Anko: a header with a status-bar spacer, a centred title and a
 * back arrow, above a scrolling text body. The header's back arrow finishes the owning activity.
 * The title and content properties write into text views that only exist after createView has run,
 * so they must be set after it. Before that, the lateinit fields throw.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.app.activity.AgreementActivity
import com.pa.pianai.utils.DimenUtils
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.internals.AnkoInternals.noGetter
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class AgreementActivityUI : AnkoComponent<AgreementActivity> {

    private lateinit var _titleView: TextView

    /**
     * Reads and writes the header text view directly, so its value lives only in the view and is
     * not stored in this class.
     */
    var title: String
        get() = _titleView.text.toString()
        set(value) {
            _titleView.text = value
        }

    private lateinit var _contentView: TextView

    /**
     * Reading content fails to compile because of the ERROR-level deprecation, so the property is
     * write-only and noGetter is never reached.
     */
    var content: String @Deprecated(message = "Property does not have a getter",
        level = DeprecationLevel.ERROR) get() {
        return noGetter()
    }
        set(value) {
            _contentView.text = value
        }

    override fun createView(ui: AnkoContext<AgreementActivity>): View = with(ui) {
        verticalLayout {
            verticalLayout {
                backgroundResource = R.drawable.bg_primary
                // Spacer with the height of the status bar
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view {
                        layoutParams = LinearLayout.LayoutParams(matchParent, DimenUtils.statusBarHeight)
                    }
                }
                relativeLayout {
                    _titleView = textView {
                        textSize = 18f
                        textColor = Color.WHITE
                    }.lparams {
                        centerInParent()
                    }
                    imageView {
                        padding = dip(3)
                        imageResource = R.mipmap.ic_arrow_left
                        // throttleFirst passes the first click and drops any others within the
                        // next second, so a quick double tap calls finish only once.
                        clicks()
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe {
                                owner.finish()
                            }
                    }.lparams {
                        centerVertically()
                        leftMargin = dip(15)
                    }
                }.lparams {
                    width = matchParent
                    height = dip(45)
                }
            }.lparams {
                width = matchParent
                height = wrapContent
            }

            scrollView {
                overScrollMode = View.OVER_SCROLL_NEVER
                _contentView = textView {
                    padding = dip(5)
                    textColor = Color.BLACK
                }.lparams{
                    width = matchParent
                    height = matchParent
                }
            }.lparams {
                width = matchParent
                // Height 0 with weight 1 gives the scroll view all the vertical space left under
                // the header, so long text scrolls inside it instead of stretching the layout.
                height = 0
                weight = 1F
            }
        }
    }
}
