// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): user info from the
// app's UserInfoProvider, cached when asked to; refreshUserInfoCache updates it and redraws the lists.
package io.rong.imkit.userInfoCache

import io.rong.imkit.RongIM
import io.rong.imlib.ImStore
import io.rong.imlib.model.UserInfo
import java.util.concurrent.ConcurrentHashMap

class RongUserInfoManager private constructor() {
    private val cache = ConcurrentHashMap<String, UserInfo>()
    private var provider: RongIM.UserInfoProvider? = null
    private var useCache = false

    fun setProvider(provider: RongIM.UserInfoProvider?, isCacheUserInfo: Boolean) {
        this.provider = provider
        useCache = isCacheUserInfo
    }

    /** Cached info, else the provider's answer (cached when caching is on), else null. */
    fun getUserInfo(userId: String?): UserInfo? {
        if (userId == null) return null
        cache[userId]?.let { return it }
        val info = provider?.getUserInfo(userId) ?: return null
        if (useCache) cache[userId] = info
        return info
    }

    fun setUserInfo(info: UserInfo) {
        cache[info.userId ?: return] = info
        ImStore.notifyChanged()
    }

    companion object {
        private val instance = RongUserInfoManager()

        @JvmStatic
        fun getInstance(): RongUserInfoManager = instance
    }
}
