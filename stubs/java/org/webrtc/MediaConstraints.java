// WebRTC 中 MediaConstraints 的简单替身（plain stand-in），不是真正的 WebRTC 库。
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * 媒体约束，如 OfferToReceiveAudio / OfferToReceiveVideo = "true".
 */
public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Only mandatory pairs are kept; the WebRTC class also has an optional list, which this stub
     * lacks.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<KeyValuePair>();

    /**
     * 约束 key 的值为 "true" 时返回 true.
     */
    boolean isTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.getKey().equals(key)) {
                return "true".equalsIgnoreCase(pair.getValue());
            }
        }
        return false;
    }
}
