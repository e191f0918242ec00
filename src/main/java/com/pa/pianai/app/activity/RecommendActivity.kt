/*
 * Shows recommended questions loaded from the server, lets the user pick questions for target
 * users, then uploads the picks and sends each one as a chat message. init wires the UI's
 * selection and completion handlers before loadData fetches the list. Selections build up in
 * _selectedQuestions, which the completion handler reads. Both outcomes of the upload store the
 * recommendation date and move on to MainActivity. A failed or empty load also leaves this screen.
 */
package com.pa.pianai.app.activity

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Question
import com.pa.pianai.model.bean.QuestionRecord
import com.pa.pianai.ui.RecommendActivityUI
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.PreferenceUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers
import io.rong.imkit.RongIM
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.TextMessage
import java.lang.ref.WeakReference
import java.util.Date
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.startActivity

class RecommendActivity : BaseActivity() {
    private val _ui: RecommendActivityUI by lazy { RecommendActivityUI() }
    // selected questions, paired with the id of the user they are sent to
    val _selectedQuestions = ArrayList<Pair<Int, Question>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _ui.setContentView(this)
        init()
    }

    private fun init() {
        // Each selection is appended as it arrives, so the same pair picked twice is stored twice,
        // and nothing here removes entries.
        _ui.onSelectQuestion { userId, question ->
            _selectedQuestions.add(userId to question)
        }
        _ui.onComplete {
            // The dialog cannot be cancelled, so the user cannot act while the request runs.
            // Because it is held weakly, the callback dismisses it only if it has not been
            // collected.
            val progressRef = WeakReference(indeterminateProgressDialog("") { setCancelable(false) })
            // This needs a token, and !! throws if there is none. Each selection becomes one
            // QuestionRecord with the question id first, then the user id. For example, the pair
            // (42, question with id 7) becomes QuestionRecord(7, 42).
            Http.service.question(AppUtils.token!!.authorization, _selectedQuestions.map { QuestionRecord(it.second.id, it.first) })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(BiConsumer { _, t: Throwable? ->
                        progressRef.get()?.dismiss()
                        // A failed upload is only logged. No chat messages are sent, but the code
                        // still goes on to record the date and open MainActivity.
                        if (t != null) {
                            if (Log.isLoggable(loggerTag, Log.ERROR)) {
                                Log.e(loggerTag, "推荐信息同步失败: $t")
                            }
                        } else {
                            _selectedQuestions.forEach {
                                // Each pair becomes a private text message. Its target is the user
                                // id as a string, and its content is the question text.
                                RongIM.getInstance().sendMessage(
                                        Message.obtain(
                                                it.first.toString(),
                                                Conversation.ConversationType.PRIVATE,
                                                TextMessage.obtain(it.second.question)
                                        ),
                                        null,
                                        null,
                                        object : IRongCallback.ISendMessageCallback {
                                            // These callbacks run once per message and only log. A
                                            // failed send does not retry or stop the other sends.
                                            override fun onAttached(message: Message?) {
                                            }

                                            override fun onSuccess(message: Message?) {
                                                if (Log.isLoggable(loggerTag, Log.ERROR)) {
                                                    Log.e(loggerTag, "向用户${it.first}发送消成功: $message")
                                                }
                                            }

                                            override fun onError(message: Message?, code: RongIMClient.ErrorCode?) {
                                                if (Log.isLoggable(loggerTag, Log.ERROR)) {
                                                    Log.e(loggerTag, "向用户${it.first}发送消息失败: $code")
                                                }
                                            }
                                        })
                            }
                        }
                        // This runs after both success and failure, so the date is stored even
                        // when the upload did not sync.
                        PreferenceUtils.recommendDate = Date()
                        startActivity<MainActivity>()
                        // The activity finishes right after the sends are queued, so the message
                        // callbacks may run after it is gone.
                        finish()
                    })
        }
        // The list is loaded only after the selection and completion handlers are registered.
        loadData()
    }

    private fun loadData() {
        // Without a token, the activity closes and loadData returns before any request. Unlike the
        // other exits, it does not start MainActivity.
        Http.service.recommend2(AppUtils.token?.authorization ?: run {
            finish()
            return
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer { data, t: Throwable? ->
                    if (t != null) {
                        if (Log.isLoggable(loggerTag, Log.ERROR)) {
                            Log.e(loggerTag, "加载推荐信息失败: $t")
                        }
                        Toast.makeText(this@RecommendActivity, "加载推荐列表失败", Toast.LENGTH_SHORT).show()
                        startActivity<MainActivity>()
                        finish()
                    } else {
                        // An empty list is handled like a failed load, but without the toast.
                        if (data.isEmpty()) {
                            if (Log.isLoggable(loggerTag, Log.ERROR)) {
                                Log.e(loggerTag, "推荐列表为空")
                            }
                            startActivity<MainActivity>()
                            finish()
                            return@BiConsumer
                        }
                        _ui.showContent()
                        _ui.addData(data)
                    }
                })
    }
}
