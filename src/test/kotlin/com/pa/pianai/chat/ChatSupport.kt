package com.pa.pianai.chat

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.pa.pianai.app.activity.ConversationActivity
import com.pa.pianai.http.Http
import com.pa.pianai.idleUntil
import com.pa.pianai.model.bean.Token
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsOf
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stub.server.Account
import stub.server.StubServer

/** Registers a fresh account over HTTP, applies [setup] to it on the server, logs it in (AppUtils) and connects IM. */
fun signIn(gender: Gender, setup: Account.() -> Unit = {}): User {
    // Registered by a plain POST: the app's own register body sends enum names for gender and salary.
    val body = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), """{"name":"测试","gender":"$gender"}""")
    val reply = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(AppUtils.context!!.getString(com.pa.pianai.R.string.api_base_url) + "api/users").post(body).build())
            .execute().body()!!.string()
    val token = com.google.gson.GsonBuilder().setFieldNamingPolicy(com.google.gson.FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create().fromJson(reply, Token::class.java)
    val id = Http.service.me(token.authorization).blockingGet().id!!
    synchronized(StubServer.lock) { StubServer.users[id]!!.setup() }
    AppUtils.token = token
    val me = Http.service.me(token.authorization).blockingGet()
    AppUtils.me = me
    AppUtils.isLocked = false
    var connected = false
    RongIM.connect(me.imToken!!.token, object : RongIMClient.ConnectCallback() {
        override fun onTokenIncorrect() {}
        override fun onError(code: RongIMClient.ErrorCode) {}
        override fun onSuccess(userId: String) { connected = true }
    })
    idleUntil { connected }
    return me
}

/** The intent RongIM.startConversation sends for a private chat with [targetId], addressed to ConversationActivity. */
fun chatIntent(targetId: String, type: String = "private"): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.momyuan.meyai/conversation/$type?targetId=$targetId"))
                .setClass(RuntimeEnvironment.getApplication(), ConversationActivity::class.java)

/** The rows of the IM list under [root] (rc_list), each drawn by its adapter. */
fun rows(root: View): List<View> {
    val list = root.findViewById<ListView>(io.rong.imkit.R.id.rc_list)!!
    return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
}

/** All texts shown in [view], joined by "|". */
fun texts(view: View): String {
    return viewsOf(view, TextView::class.java).filter { it.visibility == View.VISIBLE && it.text.isNotEmpty() }
            .joinToString("|") { it.text.toString() }
}

/** Types [text] into the chat's input bar and taps send. */
fun sendText(activity: ConversationActivity, text: String) {
    activity.findViewById<TextView>(io.rong.imkit.R.id.rc_edit_text)!!.text = text
    activity.findViewById<View>(io.rong.imkit.R.id.rc_send_toggle)!!.performClick()
    idleUntil { true }
}

fun latestDialogText(): String = ShadowDialog.getLatestDialog()?.let { d: Dialog -> texts(d.window!!.decorView) } ?: ""
