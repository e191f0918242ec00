/*
 * Customizes the SDK's conversation screen in two ways: the input bar style depends on the
 * signed-in user's status, and each message row gets circular avatars drawn by Fresco instead of
 * the SDK's own. initFragment runs the superclass setup first, then hides or restyles the
 * rc_extension view. onResolveAdapter returns an adapter whose newView adds two avatar views to
 * every RelativeLayout row. Its bindView then copies the SDK avatars' visibility onto them, hides
 * the SDK ones, picks a portrait and user id for the shown side, and opens PersonalActivity on
 * click. hideInput must be set before initFragment runs to take effect.
 */
package com.pa.pianai.im

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.anko.imageURI
import com.pa.pianai.anko.setPlaceholderImageResource
import com.pa.pianai.app.activity.PersonalActivity
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.utils.AppUtils

import io.rong.imkit.InputBar
import io.rong.imkit.RongContext
import io.rong.imkit.RongExtension
import io.rong.imkit.model.ConversationKey
import io.rong.imkit.model.UIMessage
import io.rong.imkit.userInfoCache.RongUserInfoManager
import io.rong.imkit.widget.AsyncImageView
import io.rong.imkit.widget.adapter.MessageListAdapter
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ConversationFragment : io.rong.imkit.fragment.ConversationFragment(), AnkoLogger {

    /**
     * Read only inside initFragment, so changing it afterwards does not hide or show the extension
     * bar until initFragment runs again.
     */
    var hideInput = false

    override fun initFragment(uri: Uri?) {
        super.initFragment(uri)

        // The cast to View throws if the fragment has no view or the layout has no rc_extension.
        if (hideInput) {
            (view?.findViewById<View>(R.id.rc_extension) as View).visibility = View.GONE
        }

        // 非会员且无棒棒糖的男性、未认证的女性只显示输入框，不显示扩展栏
        val me = AppUtils.me
        // Worked cases: a male with vipState 0 and lollipop 0 is restricted, but a male with
        // vipState 1 is not. A female with authState 1 is restricted, and one with authState 2 is
        // not. With no signed-in user (AppUtils.me null), the result is always restricted.
        val restricted: Boolean = if (me != null) {
            when (me.gender) {
                Gender.Male ->
                    me.vipState < 1 && me.lollipop == 0
                Gender.Female ->
                    me.authState < 2
            }
        } else {
            true
        }
        if (restricted) {
            findViewById<RongExtension>(view, R.id.rc_extension).setInputBarStyle(InputBar.Style.STYLE_CONTAINER)
        } else {
            findViewById<RongExtension>(view, R.id.rc_extension).setInputBarStyle(InputBar.Style.STYLE_SWITCH_CONTAINER_EXTENSION)
        }
    }

    /**
     * Returns an anonymous MessageListAdapter that keeps the SDK's row layout and binding, and
     * layers custom avatars on top of them.
     */
    override fun onResolveAdapter(ctx: Context): MessageListAdapter {
        return object : MessageListAdapter(ctx) {
            override fun newView(context: Context?, position: Int, group: ViewGroup?): View {
                val view = super.newView(context, position, group)
                // Only RelativeLayout rows get the two extra avatars. bindView later looks both
                // ids up with find, so it relies on every bound row having them.
                val relative = view as? RelativeLayout
                if (relative != null) {
                    relative.apply {
                        // Adds a 42dp circular avatar at the row's left edge, below the rc_time
                        // view, with a 4dp gap on its right toward the message. theme = 0 means no
                        // theme wrapper is applied to its context.
                        ankoView({ SimpleDraweeView(it) }, theme = 0) {
                            id = R.id.conversation_item_avatar_left
                            layoutParams = RelativeLayout.LayoutParams(dip(42), dip(42)).apply {
                                addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                                addRule(RelativeLayout.BELOW, R.id.rc_time)
                                rightMargin = dip(4)
                            }
                            // Shows the default avatar until an image loads, center-crops the
                            // loaded image, and clips it to a circle.
                            hierarchy = hierarchy.apply {
                                setPlaceholderImageResource(R.mipmap.ic_avatar_default)
                                actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP
                                roundingParams = RoundingParams.asCircle()
                            }
                        }
                        // Mirror of the left avatar: aligned to the parent's right edge, with the
                        // 4dp gap on its left.
                        ankoView({ SimpleDraweeView(it) }, theme = 0) {
                            id = R.id.conversation_item_avatar_right
                            layoutParams = RelativeLayout.LayoutParams(dip(42), dip(42)).apply {
                                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                                addRule(RelativeLayout.BELOW, R.id.rc_time)
                                leftMargin = dip(4)
                            }
                            hierarchy = hierarchy.apply {
                                setPlaceholderImageResource(R.mipmap.ic_avatar_default)
                                actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP
                                roundingParams = RoundingParams.asCircle()
                            }
                        }
                    }
                }
                return view
            }

            /**
             * Runs the SDK binding first, so the SDK avatars' visibility already reflects which
             * side this message belongs to. The custom views then follow that state.
             */
            override fun bindView(v: View, position: Int, data: UIMessage?) {
                super.bindView(v, position, data)

                // With null data or null content, the method returns right after the SDK binding,
                // and the custom avatars keep whatever visibility and image they already had.
                if (data == null) {
                    return
                }
                val content = data.content ?: return

                // 用自定义头像替换原有的头像
                val sdkAvatarLeft = v.find<AsyncImageView>(R.id.rc_left)
                val avatarLeft = v.find<SimpleDraweeView>(R.id.conversation_item_avatar_left)
                val avatarRight = v.find<SimpleDraweeView>(R.id.conversation_item_avatar_right)
                val sdkAvatarRight = v.find<AsyncImageView>(R.id.rc_right)

                // The SDK avatars become INVISIBLE rather than GONE, so they still take up their
                // layout space. The message content therefore stays where the SDK placed it, and
                // the custom avatars are drawn in that space.
                avatarLeft.visibility = sdkAvatarLeft.visibility
                avatarRight.visibility = sdkAvatarRight.visibility
                if (sdkAvatarLeft.visibility == View.VISIBLE) {
                    sdkAvatarLeft.visibility = View.INVISIBLE
                }
                if (sdkAvatarRight.visibility == View.VISIBLE) {
                    sdkAvatarRight.visibility = View.INVISIBLE
                }

                // The right side is checked first, so if both sides were visible, only the right
                // avatar would get an image and a click handler.
                if (avatarRight.visibility == View.VISIBLE) {
                    var id: String? = null
                    // Customer-service messages received with attached user info take both the id
                    // and the portrait from that info.
                    if (data.getConversationType() === Conversation.ConversationType.CUSTOMER_SERVICE && data.getUserInfo() != null && data.getMessageDirection() === Message.MessageDirection.RECEIVE) {
                        id = data.getUserInfo()?.getUserId()
                        if (data.getUserInfo().getPortraitUri() != null) {
                            avatarRight.imageURI = data.getUserInfo().getPortraitUri()
                        }
                    } else if ((data.getConversationType() === Conversation.ConversationType.PUBLIC_SERVICE || data.getConversationType() === Conversation.ConversationType.APP_PUBLIC_SERVICE) && data.getMessageDirection() === Message.MessageDirection.RECEIVE) {
                        if (data.getUserInfo() != null) {
                            id = data.getUserInfo().getUserId()
                            if (data.getUserInfo().getPortraitUri() != null) {
                                avatarRight.imageURI = data.getUserInfo().getPortraitUri()
                            }
                        } else {
                            id = data.getTargetId()
                            val publicServiceInfo = RongContext.getInstance().getPublicServiceInfoFromCache(ConversationKey.obtain(data.getTargetId(), data.getConversationType()).getKey())
                            if (publicServiceInfo?.getPortraitUri() != null) {
                                avatarRight.imageURI = publicServiceInfo.getPortraitUri()
                            }
                        }
                    } else if (!TextUtils.isEmpty(data.getSenderUserId())) {
                        id = data.getSenderUserId()
                        val userInfo = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId())
                        if (userInfo != null && userInfo.getPortraitUri() != null) {
                            avatarRight.imageURI = userInfo.getPortraitUri()
                        }
                    }
                    // Copies the id into a val so the click lambda captures a fixed value.
                    val userId = id
                    // throttleFirst passes through the first click in each one-second window and
                    // drops the rest. The id is parsed with toInt, so a non-numeric id, such as a
                    // public-service target, throws NumberFormatException.
                    avatarRight.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                        if (!userId.isNullOrEmpty()) {
                            startActivity(Intent(activity, PersonalActivity::class.java).apply {
                                putExtra("id", userId!!.toInt())
                            })
                        }
                    }
                } else if (avatarLeft.visibility == View.VISIBLE) {
                    var id: String? = null

                    // Unlike the right side, this branch does not require attached user info. When
                    // the UIMessage has none, it falls back to the user info carried in the
                    // message content.
                    if (data.getConversationType() === Conversation.ConversationType.CUSTOMER_SERVICE && data.getMessageDirection() === Message.MessageDirection.RECEIVE) {
                        var userInfo = data.getUserInfo()
                        if (userInfo == null) {
                            userInfo = data.getMessage().getContent().getUserInfo()
                        }
                        id = userInfo?.userId
                        if (userInfo?.portraitUri != null) {
                            avatarLeft.imageURI = userInfo.portraitUri
                        }
                    } else if ((data.getConversationType() === Conversation.ConversationType.PUBLIC_SERVICE || data.getConversationType() === Conversation.ConversationType.APP_PUBLIC_SERVICE) && data.getMessageDirection() === Message.MessageDirection.RECEIVE) {
                        // Same rule as the right side: attached user info first, then the cached
                        // public-service info.
                        if (data.getUserInfo() != null) {
                            id = data.getUserInfo()?.getUserId()
                            if (data.getUserInfo().getPortraitUri() != null) {
                                avatarLeft.imageURI = data.getUserInfo().getPortraitUri()
                            }
                        } else {
                            id = data.getTargetId()
                            val publicServiceInfo = RongContext.getInstance().getPublicServiceInfoFromCache(ConversationKey.obtain(data.getTargetId(), data.getConversationType()).getKey())
                            if (publicServiceInfo?.getPortraitUri() != null) {
                                avatarLeft.imageURI = publicServiceInfo.getPortraitUri()
                            }
                        }
                    } else if (!TextUtils.isEmpty(data.getSenderUserId())) {
                        id = data.getSenderUserId()
                        val userInfo = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId())
                        if (userInfo != null && userInfo.getPortraitUri() != null) {
                            avatarLeft.imageURI = userInfo.getPortraitUri()
                        }
                    }

                    val userId = id
                    // Same throttled click behavior and numeric-id rule as the right avatar.
                    avatarLeft.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                        if (!userId.isNullOrEmpty()) {
                            startActivity(Intent(activity, PersonalActivity::class.java).apply {
                                putExtra("id", userId!!.toInt())
                            })
                        }
                    }
                }

                // Rows for SystemMessage content show no avatar at all, because all four avatar
                // views are set to GONE after the branches above. Their layout and content views
                // are then widened to the row's full width.
                if (content is SystemMessage) {
                    avatarLeft.visibility = View.GONE
                    sdkAvatarLeft.visibility = View.GONE
                    avatarRight.visibility = View.GONE
                    sdkAvatarRight.visibility = View.GONE

                    // 调整布局宽度
                    val rcLayout = v.find<View>(R.id.rc_layout)
                    rcLayout.layoutParams = rcLayout.layoutParams.apply {
                        width = matchParent
                    }

                    val rcContent = v.find<View>(R.id.rc_content)
                    rcContent.layoutParams = rcContent.layoutParams.apply {
                        width = matchParent
                    }
                } else {
                    // Resets both widths to wrap_content. Without this, a row view that last
                    // showed a system message would keep its full-width layout for an ordinary
                    // message.
                    val rcLayout = v.find<View>(R.id.rc_layout)
                    rcLayout.layoutParams = rcLayout.layoutParams.apply {
                        width = wrapContent
                    }

                    val rcContent = v.find<View>(R.id.rc_content)
                    rcContent.layoutParams = rcContent.layoutParams.apply {
                        width = wrapContent
                    }
                }
            }
        }
    }
}
