/*
 * Suspends for two seconds, shows a short toast, then closes the progress dialog held by the
 * reference.
 */
package com.pa.pianai.ui

import android.app.ProgressDialog
import android.content.Context
import android.widget.Toast

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.delay

import org.jetbrains.anko.coroutines.experimental.Ref

internal suspend fun clearCacheDone(context: Context, progressRef: Ref<ProgressDialog>) {

    // The delay suspends the coroutine instead of blocking its thread.
    delay(2, TimeUnit.SECONDS)

    Toast.makeText(context, "缓存清除完毕", Toast.LENGTH_SHORT).show()

    progressRef().dismiss()

}
