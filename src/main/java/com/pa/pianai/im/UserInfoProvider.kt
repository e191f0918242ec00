/*
 * Supplies RongIM with user names and avatars, taken first from the local repository and then from
 * the database. For an id found in neither, it returns an empty placeholder and queues the id for
 * a batched network fetch. getUserInfo pushes unknown ids into a serialized subject. The
 * subscriber set up in init gathers them on the io scheduler, fetches each batch in one request,
 * stores names and avatars locally and refreshes RongIM's cache so the placeholder gets replaced.
 */
package com.pa.pianai.im

import android.net.Uri

import com.pa.pianai.http.Http
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.DatabaseUtils

import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.rong.imkit.RongIM
import io.rong.imlib.model.UserInfo

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

class UserInfoProvider : RongIM.UserInfoProvider, AnkoLogger {

    /**
     * toSerialized lets getUserInfo call onNext from any thread while keeping emissions one at a
     * time.
     */
    private val bus = PublishSubject.create<Int>().toSerialized()

    init {
        bus.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .buffer(3, TimeUnit.SECONDS, Schedulers.io(), 100)
                .subscribe(object : Consumer<List<Int>> {
                    override fun accept(ids: List<Int>) {

                        // Without a token the batch is discarded, not retried. Those ids are
                        // queued again only on a later getUserInfo miss.
                        if (AppUtils.token == null) {
                            return
                        }

                        // Ids are not deduplicated, so a user looked up three times in one window
                        // appears three times in the request.
                        if(ids.isEmpty()) return

                        try {
                            val resp = Http.run {
                                service.getUsersSync(
                                        AppUtils.token!!.authorization,
                                        ids
                                ).execute()
                            }
                            if (!resp.isSuccessful) {
                                error { "获取用户信息失败, ${resp.code()}, ${resp.message()}" }
                                return
                            }

                            resp.body()?.forEach {

                                // For an existing local user only name and avatar come from the
                                // server record, and its other fields are kept.
                                UserRepository.updateOrCreate(it) { local, remote -> local.copy(name = remote.name, avatar = remote.avatar) }

                                RongIM.getInstance().refreshUserInfoCache(UserInfo(it.id.toString(), it.name, if (it.avatar == null) Uri.EMPTY else Uri.parse(it.avatar)))
                            }
                        } catch (e: Exception) {
                            // Catching here keeps the exception out of the consumer, where RxJava
                            // would end the subscription and stop all later batches.
                            error { "获取用户信息异常, $e" }
                        }
                    }
                })

    }

    override fun getUserInfo(id: String?): UserInfo? {
        if (id == null) return null

        // Non-numeric ids return null without a fetch, since lookups and the server request use
        // Int keys.
        val key = id.toIntOrNull() ?: return null
        val user = UserRepository.getById(key)

        val userInfo = if (user != null)
            UserInfo(
                    id,
                    user.name,
                    if (user.avatar == null) Uri.EMPTY else Uri.parse(user.avatar)
            )
        else DatabaseUtils.getUserInfo(key)

        // Unknown user: queue a batched fetch and return a placeholder meanwhile
        userInfo ?: run {
            bus.onNext(key)
            // The empty-name placeholder lasts until the batch succeeds and refreshUserInfoCache
            // replaces it for this id.
            return UserInfo(id, "", Uri.EMPTY)
        }

        return userInfo
    }
}
