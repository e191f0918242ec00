// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): a message row's data.
package io.rong.imkit.model;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public class UIMessage {
    private final Message message;
    private int progress;

    public UIMessage(Message message) { this.message = message; }

    public static UIMessage obtain(Message message) { return new UIMessage(message); }

    public Message getMessage() { return message; }

    public MessageContent getContent() { return message.getContent(); }

    public Message.MessageDirection getMessageDirection() { return message.getMessageDirection(); }

    public Message.SentStatus getSentStatus() { return message.getSentStatus(); }

    public String getSenderUserId() { return message.getSenderUserId(); }

    public String getTargetId() { return message.getTargetId(); }

    public Conversation.ConversationType getConversationType() { return message.getConversationType(); }

    public int getMessageId() { return message.getMessageId(); }

    public long getSentTime() { return message.getSentTime(); }

    /** The sender's info carried by the content, or null. */
    public UserInfo getUserInfo() {
        MessageContent c = message.getContent();
        return c == null ? null : c.getUserInfo();
    }

    /** Upload progress 0–100 of a media message being sent. */
    public int getProgress() { return progress; }

    public void setProgress(int progress) { this.progress = progress; }
}
