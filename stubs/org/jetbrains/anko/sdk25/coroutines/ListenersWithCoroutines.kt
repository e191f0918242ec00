// Stand-in for Anko sdk25-coroutines (not served by any registry): listeners that launch a coroutine
// (0.10.x API on kotlinx.coroutines.experimental; default context UI).
package org.jetbrains.anko.sdk25.coroutines

import android.media.MediaPlayer
import android.view.MotionEvent
import android.view.View
import android.widget.VideoView
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlin.coroutines.experimental.CoroutineContext

fun View.onClick(
        context: CoroutineContext = UI,
        handler: suspend CoroutineScope.(v: View?) -> Unit
) {
    setOnClickListener { v ->
        launch(context) {
            handler(v)
        }
    }
}

fun View.onTouch(
        context: CoroutineContext = UI,
        returnValue: Boolean = false,
        handler: suspend CoroutineScope.(v: View, event: MotionEvent) -> Unit
) {
    setOnTouchListener { v, event ->
        launch(context) {
            handler(v, event)
        }
        returnValue
    }
}

fun VideoView.onPrepared(
        context: CoroutineContext = UI,
        handler: suspend CoroutineScope.(mp: MediaPlayer?) -> Unit
) {
    setOnPreparedListener { mp ->
        launch(context) {
            handler(mp)
        }
    }
}

fun VideoView.onCompletion(
        context: CoroutineContext = UI,
        handler: suspend CoroutineScope.(mp: MediaPlayer?) -> Unit
) {
    setOnCompletionListener { mp ->
        launch(context) {
            handler(mp)
        }
    }
}
