/*
 * When an animation stops, subscribes to clicks on ui._moreLayout, drops repeats within one
 * second, and hides the more dialog on a click.
 */
package com.pa.pianai.ui

import com.github.florent37.viewanimator.AnimationListener
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import java.util.concurrent.TimeUnit

/**
 * more dialog的隐藏响应事件
 */
internal class MoreDialogStopListener(val ui: PersonalActivityUI) : AnimationListener.Stop {

    override fun onStop() {
        //点击取消显示
        RxView.clicks(ui._moreLayout).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe(MoreDialogClickConsumer(this))
    }
}
