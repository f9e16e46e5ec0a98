/*
 * Holds a chat channel's id and its cipher key as a value object. Two instances are equal when
 * both fields match, with null equal only to null, and hashCode is built from the same two fields
 * so equal objects hash alike.
 */
package be.syvirex.m.model.chat;

import java.io.Serializable;

public class ChatChannelInfo implements Serializable {
    public String channel_id;           // Id of the chat channel
    public String cipher_key;           // Cipher key to encrypt the messages of the channel

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof ChatChannelInfo) {
            ChatChannelInfo other = (ChatChannelInfo)obj;

            // A null id matches only a null id; otherwise String.equals decides.
            boolean sameChannelId = channel_id == null ? other.channel_id == null :
                    (channel_id.equals(other.channel_id));
            boolean sameCipherKey = cipher_key == null ? other.cipher_key == null :
                    (cipher_key.equals(other.cipher_key));

            result = sameChannelId && sameCipherKey;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Each non-null field adds a weighted hash to a base of 31, so with both fields null the
        // hash is 31; int overflow just wraps.
        int result = 31;

        if (channel_id != null) {
            result += channel_id.hashCode() * 3;
        }
        if (cipher_key != null) {
            result += cipher_key.hashCode() * 5;
        }
        return result;
    }
}
