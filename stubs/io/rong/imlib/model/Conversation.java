// Stand-in for the IM lib (RongCloud-style IMLib 2.x API; not served by any registry): a conversation summary.
package io.rong.imlib.model;

public class Conversation {
    private ConversationType conversationType;
    private String targetId;
    private boolean isTop;
    private int unreadMessageCount;
    private Message latestMessage;

    public Conversation(ConversationType conversationType, String targetId) {
        this.conversationType = conversationType;
        this.targetId = targetId;
    }

    public ConversationType getConversationType() { return conversationType; }

    public String getTargetId() { return targetId; }

    public boolean isTop() { return isTop; }

    public void setTop(boolean top) { isTop = top; }

    public int getUnreadMessageCount() { return unreadMessageCount; }

    public void setUnreadMessageCount(int count) { unreadMessageCount = count; }

    /** The newest message, or null for a conversation without messages (e.g. only pinned). */
    public Message getLatestMessage() { return latestMessage; }

    public void setLatestMessage(Message message) { latestMessage = message; }

    /**
     * Here the time comes from the latest message, or 0 when there is none; the library's
     * Conversation instead stores its own sent time, and its getLatestMessage returns the
     * MessageContent, not a Message.
     */
    public long getSentTime() { return latestMessage == null ? 0 : latestMessage.getSentTime(); }

    public enum ConversationType {
        NONE(0, "none"),
        PRIVATE(1, "private"),
        DISCUSSION(2, "discussion"),
        GROUP(3, "group"),
        CHATROOM(4, "chatroom"),
        CUSTOMER_SERVICE(5, "customer_service"),
        SYSTEM(6, "system"),
        APP_PUBLIC_SERVICE(7, "app_public_service"),
        PUBLIC_SERVICE(8, "public_service");

        private final int value;
        private final String name;

        ConversationType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() { return value; }

        /** Lower-case name, as used in conversation URIs and @ConversationProviderTag. */
        public String getName() { return name; }

        public static ConversationType setValue(int code) {
            for (ConversationType t : values()) if (t.value == code) return t;
            return PRIVATE;
        }
    }
}
