// Stand-in for the IM lib (RongCloud-style IMLib 2.x API; not served by any registry): a public service's profile.
package io.rong.imlib.model;

import android.net.Uri;

public class PublicServiceProfile {
    private final String name;
    private final Uri portraitUri;

    public PublicServiceProfile(String name, Uri portraitUri) {
        this.name = name;
        this.portraitUri = portraitUri;
    }

    public String getName() { return name; }

    public Uri getPortraitUri() { return portraitUri; }
}
