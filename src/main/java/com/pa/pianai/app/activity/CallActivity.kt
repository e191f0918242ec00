/*
 * Shows an incoming-call screen for the user whose numeric id and video URL arrive as the "id" and
 * "url" intent extras. The caller comes from UserRepository or, on a cache miss, from the server,
 * and the fetched record is then cached. Once the caller is shown, the ring loops. _ringId holds
 * the ring's sample id until applyUserInfo swaps in the playing stream id. The UI's cancel handler
 * stops that stream, and onDestroy disposes the UI timer and releases the pool.
 */
package com.pa.pianai.app.activity

import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.util.Log
import com.pa.pianai.R
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.ui.CallActivityUI
import com.pa.pianai.utils.AppUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.toast

class CallActivity:BaseActivity(){
    private val _ui by lazy { CallActivityUI() }
    private var _ringId:Int? = null
    /**
     * Lazily built on first use, which is the load in onCreate; it is released in onDestroy, so it
     * must not be touched after that.
     */
    private val _soundPool by lazy { SoundPool(10, AudioManager.STREAM_RING, 5) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _ui.setContentView(this)
        // Loading runs in the background, so the sample may not be ready when applyUserInfo plays
        // it.
        _ringId = _soundPool.load(this, R.raw.ring, 1)

        // If either extra is missing, the screen stays up with no caller info and no ring.
        if (intent.hasExtra("id") && intent.hasExtra("url")){
            val userId = intent.getStringExtra("id")!!
            val videoUrl = intent.getStringExtra("url")!!
            apply(userId, videoUrl)
        }
        _ui.onCallCanceled = {
           _ringId?.let { _soundPool.stop(it) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // cancelTimer is null when the UI never started it, so the safe call skips it.
        _ui.cancelTimer?.dispose()
        _soundPool.release()
    }

    private fun apply(uid:String, videoUrl:String){
        // A non-numeric id such as "abc" gives null and takes the else branch, which closes the
        // screen.
        val id = uid.toIntOrNull()
        if (id != null){
            _ui.setVideoUrl(videoUrl)
            val user = UserRepository.getById(id)
            if (user != null){
                applyUserInfo(user)
            }else{
                // AppUtils.token!! throws if no token is stored.
                Http.service.getUserBase(AppUtils.token!!.authorization, id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { user:User?, throwable:Throwable? ->
                            if (throwable != null){
                                if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "获取用户信息失败, id ===> $id, $throwable")
                                toast("用户信息解析失败")
                                finish()
                                // The activity is finishing, so the caller is neither cached nor
                                // shown.
                                return@subscribe
                            }

                            // The lambda merges two records by copying name and avatar from the
                            // second onto the first.
                            UserRepository.updateOrCreate(user!!, {origin, target ->
                                origin.copy(name = target.name, avatar = target.avatar)
                            })
                            applyUserInfo(user!!)
                        }
            }

        }else{
            toast("用户解析异常")
            if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "用户id解析异常: $uid")
            finish()
        }
    }

    /**
     * 设置用户基本信息后, 循环播放铃声
     */
    private fun applyUserInfo(user:User){
        _ui.setUserInfo(user)
        // play returns a stream id, which replaces the sample id in _ringId, because the cancel
        // handler's stop needs that stream id. A loop of -1 repeats the ring until it is stopped.
        // play gives 0 while the sample is still loading (a cached caller comes straight from
        // onCreate), so the ring then starts when the load completes.
        _ringId?.let { id ->
            _ringId = _soundPool.play(id, 1f, 1f, 1, -1, 1f)
            if (_ringId == 0) _soundPool.setOnLoadCompleteListener { pool, _, _ -> _ringId = pool.play(id, 1f, 1f, 1, -1, 1f) }
        }
    }
}
