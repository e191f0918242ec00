// Stand-in for the IM lib (RongCloud-style IMLib 2.x API; not served by any registry): message content base.
// Subclasses carry @MessageTag and a (byte[]) constructor that decodes what encode() wrote.
package io.rong.imlib.model;

import android.os.Parcelable;

public abstract class MessageContent implements Parcelable {
    private UserInfo userInfo;

    public MessageContent() {
    }

    public MessageContent(byte[] data) {
    }

    public abstract byte[] encode();

    /** The sender's info carried inside the content, or null. */
    public UserInfo getUserInfo() { return userInfo; }

    public void setUserInfo(UserInfo userInfo) { this.userInfo = userInfo; }
}
