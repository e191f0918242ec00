package com.pa.pianai.app.activity

import android.app.ProgressDialog
import android.util.Log
import android.widget.Toast

import com.pa.pianai.model.bean.User
import com.pa.pianai.utils.AppUtils

import io.reactivex.functions.BiConsumer
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

import java.lang.ref.WeakReference

class ChatTargetBindCallback(
    private val activity: ConversationActivity,
    private val progressRef: WeakReference<ProgressDialog>
):BiConsumer<User?, Throwable?> {

    override fun accept(user: User?, error: Throwable?) {
        progressRef.get()?.cancel()
        if (error != null) {
            if (Log.isLoggable(activity.loggerTag, Log.ERROR)) Log.e(activity.loggerTag, "绑定聊天对象失败: $error")
            Toast.makeText(activity, "设置失败", Toast.LENGTH_SHORT).show()
            return
        }
        AppUtils.me?.let {
            it.chatCount = user!!.chatCount
            it.chatTargets = user.chatTargets
        }
        RongIM.getInstance().setConversationToTop(
            Conversation.ConversationType.PRIVATE,
            activity._targetId, true, object: RongIMClient.ResultCallback<Boolean>() {

            override fun onSuccess(isSuccess: Boolean) {
                if (!isSuccess) if (Log.isLoggable(activity.loggerTag, Log.ERROR)) Log.e(activity.loggerTag, "置顶失败")
            }

            override fun onError(errorCode: RongIMClient.ErrorCode?) {
                if (Log.isLoggable(activity.loggerTag, Log.ERROR)) Log.e(activity.loggerTag, "置顶设置异常: $errorCode")
            }
        })
        Toast.makeText(activity, "设置成功", Toast.LENGTH_SHORT).show()
    }

}
