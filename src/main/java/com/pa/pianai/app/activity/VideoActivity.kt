/*
 * Plays the video whose URI arrives in the "video" intent extra, starting playback as soon as the
 * screen is created.
 */
package com.pa.pianai.app.activity

import android.net.Uri
import android.os.Bundle
import com.pa.pianai.ui.VideoActivityUI
import org.jetbrains.anko.setContentView

class VideoActivity : BaseActivity() {

    private val _ui by lazy { VideoActivityUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launching intent must supply a "video" string extra.
        val videoUri = Uri.parse(intent.getStringExtra("video"))
        _ui.setContentView(this)
        _ui.videoPlayView.apply {
            setVideoURI(videoUri)
            start()
        }
    }
}
