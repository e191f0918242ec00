/*
 * Builds the video screen's layout: a black full-screen area with a centred video player that has
 * standard media controls, overlaid by a top bar holding a back arrow that finishes the owning
 * activity. The bar is drawn over the video, and on KitKat and later it is pushed down by a spacer
 * the height of the status bar.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.os.Build
import android.widget.MediaController
import android.widget.VideoView
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.app.activity.VideoActivity
import com.pa.pianai.utils.DimenUtils
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.*

class VideoActivityUI : AnkoComponent<VideoActivity> {

    // Assigned only inside createView, so reading it before the layout is built throws
    // UninitializedPropertyAccessException.
    lateinit var videoPlayView: VideoView

    override fun createView(ui: AnkoContext<VideoActivity>) = with(ui) {
        verticalLayout {
            relativeLayout {
                backgroundColor = Color.BLACK
                videoPlayView = videoView {
                    setMediaController(MediaController(ctx))
                }.lparams(matchParent, matchParent) {
                    centerInParent()
                }

                // This bar is declared after the video view, so inside the RelativeLayout it is
                // drawn on top of the video.
                verticalLayout {
                    //兼容透明状态栏
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // This empty spacer is the height of the status bar, so the back arrow
                        // sits below a translucent status bar instead of under it.
                        frameLayout {
                        }.lparams(matchParent, DimenUtils.statusBarHeight)
                    }

                    relativeLayout {
                        imageView {
                            imageResource = R.mipmap.ic_arrow_left
                            padding = dip(3)
                            // throttleFirst passes the first click and drops any more within one
                            // second, so a quick double tap calls finish only once.
                            clicks()
                                    .throttleFirst(1, TimeUnit.SECONDS)
                                    .subscribe {
                                        owner.finish()
                                    }
                        }.lparams {
                            leftMargin = dip(10)
                            centerVertically()
                        }
                    }.lparams(matchParent, dip(45))
                }.lparams(matchParent, wrapContent)
            }.lparams(matchParent, matchParent)
        }
    }
}
