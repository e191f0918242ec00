// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): kit-wide caches.
// This app has no public services, so that cache stays empty unless filled with putPublicServiceInfo.
package io.rong.imkit;

import java.util.concurrent.ConcurrentHashMap;

import io.rong.imlib.model.PublicServiceProfile;

public class RongContext {
    private static final RongContext INSTANCE = new RongContext();
    private final ConcurrentHashMap<String, PublicServiceProfile> publicServices = new ConcurrentHashMap<>();

    public static RongContext getInstance() { return INSTANCE; }

    /** @param key a ConversationKey's key; null when not cached */
    public PublicServiceProfile getPublicServiceInfoFromCache(String key) { return publicServices.get(key); }

    public void putPublicServiceInfo(String key, PublicServiceProfile profile) { publicServices.put(key, profile); }
}
