// Stand-in for the OneSignal push notification SDK: there is no push service here, so the tags
// the app sends are only kept in memory.
package com.onesignal;

import java.util.HashMap;
import java.util.Map;

public final class OneSignal {

    static final Map<String, String> TAGS = new HashMap<String, String>();

    private OneSignal() {
    }

    public static void sendTag(String key, String value) {
        TAGS.put(key, value);
    }
}
