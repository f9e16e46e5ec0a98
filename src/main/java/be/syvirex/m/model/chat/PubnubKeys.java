/*
 * Holds the PubNub publish and subscribe keys as a value object; equality needs both keys to match
 * null-safely, and the hash weights the publish key by 3 and adds the subscribe key.
 */
package be.syvirex.m.model.chat;

import java.io.Serializable;

public class PubnubKeys implements Serializable {
    public String publish_key;          // The PubNub publish key of the chat API
    public String subscribe_key;        // The PubNub subscribe key of the chat API

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof PubnubKeys) {
            PubnubKeys other = (PubnubKeys)obj;

            boolean samePubKey = publish_key == null ? other.publish_key == null : (publish_key.equals(other.publish_key));
            boolean sameSubKey = subscribe_key == null ? other.subscribe_key == null : (subscribe_key.equals(other.subscribe_key));

            result = samePubKey && sameSubKey;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // With both keys null the hash is 0; overflow wraps harmlessly.
        int result = 0;

        if (publish_key != null) {
            result += publish_key.hashCode() * 3;
        }
        if (subscribe_key != null) {
            result += subscribe_key.hashCode();
        }
        return result;
    }
}
