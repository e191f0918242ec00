// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): a conversation row's data.
package io.rong.imkit.model;

import android.net.Uri;
import android.text.Spannable;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

public class UIConversation {
    private Conversation.ConversationType conversationType;
    private String conversationTargetId;
    private String conversationSenderId;
    private MessageContent messageContent;
    private Spannable conversationContent;
    private String uiConversationTitle;
    private Uri iconUrl;
    private long uiConversationTime;
    private int unReadMessageCount;
    private boolean isTop;

    public Conversation.ConversationType getConversationType() { return conversationType; }

    public void setConversationType(Conversation.ConversationType type) { conversationType = type; }

    public String getConversationTargetId() { return conversationTargetId; }

    public void setConversationTargetId(String id) { conversationTargetId = id; }

    /** Sender of the latest message. */
    public String getConversationSenderId() { return conversationSenderId; }

    public void setConversationSenderId(String id) { conversationSenderId = id; }

    /** Content of the latest message, or null. */
    public MessageContent getMessageContent() { return messageContent; }

    public void setMessageContent(MessageContent content) { messageContent = content; }

    /** The summary line shown under the title. */
    public Spannable getConversationContent() { return conversationContent; }

    public void setConversationContent(Spannable content) { conversationContent = content; }

    public String getUIConversationTitle() { return uiConversationTitle; }

    public void setUIConversationTitle(String title) { uiConversationTitle = title; }

    public Uri getIconUrl() { return iconUrl; }

    public void setIconUrl(Uri uri) { iconUrl = uri; }

    public long getUIConversationTime() { return uiConversationTime; }

    public void setUIConversationTime(long time) { uiConversationTime = time; }

    public int getUnReadMessageCount() { return unReadMessageCount; }

    public void setUnReadMessageCount(int count) { unReadMessageCount = count; }

    public boolean isTop() { return isTop; }

    public void setTop(boolean top) { isTop = top; }
}
