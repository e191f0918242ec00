// Stand-in for the IM lib (RongCloud-style IMLib 2.x API; not served by any registry): message content base.
// Written in Java so overrides may pick nullable or non-null parameters. Subclasses carry @MessageTag and a (byte[]) constructor that decodes what encode() wrote.
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class MessageContent implements Parcelable {
    private UserInfo userInfo;

    public MessageContent() {
    }

    public MessageContent(byte[] data) {
    }

    public abstract byte[] encode();

    // Redeclared @Nullable against Parcelable's @NonNull: Kotlin then sees a platform type, so subclasses may
    // take Parcel or Parcel?.
    @Override
    public abstract void writeToParcel(@android.annotation.Nullable Parcel dest, int flags);

    /** The sender's info carried inside the content, or null. */
    public UserInfo getUserInfo() { return userInfo; }

    public void setUserInfo(UserInfo userInfo) { this.userInfo = userInfo; }
}
