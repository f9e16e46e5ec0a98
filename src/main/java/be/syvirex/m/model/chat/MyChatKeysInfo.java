/*
 * Immutable holder for the current user's PubNub keys, chat auth key and own channel, all set once
 * in the constructor. equals compares all three null-safely, and hashCode weights them 7, 5 and 1
 * from zero, so equal holders give equal hashes.
 */
package be.syvirex.m.model.chat;

public class MyChatKeysInfo {
    private final ChatChannelInfo myChannel;
    private final PubnubKeys pubnubKeys;
    private final String myAuthKey;

    public MyChatKeysInfo(PubnubKeys pubnubKeys, String myAuthKey, ChatChannelInfo myChannel) {
        this.myChannel = myChannel;
        this.pubnubKeys = pubnubKeys;
        this.myAuthKey = myAuthKey;
    }

    public ChatChannelInfo myChannel() {
        return myChannel;
    }

    public PubnubKeys getPubnubKeys() {
        return pubnubKeys;
    }

    public String getMyAuthKey() {
        return myAuthKey;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof MyChatKeysInfo) {
            MyChatKeysInfo myKeys = (MyChatKeysInfo)obj;

            // Each field matches when both are null or equals says so; all three must match.
            boolean sameAuthKey = myAuthKey == null ? myKeys.myAuthKey == null : (myAuthKey.equals(myKeys.myAuthKey));
            boolean sameUserChannel = myChannel == null ? myKeys.myChannel == null : (myChannel.equals(myKeys.myChannel));
            boolean samePubnubKeys = pubnubKeys == null ? myKeys.pubnubKeys == null : (pubnubKeys.equals(myKeys.pubnubKeys));

            result = sameAuthKey && sameUserChannel && samePubnubKeys;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Starts at zero, so a holder with all three fields null hashes to 0.
        int result = 0;

        if (myChannel != null) {
            result += 7 * myChannel.hashCode();
        }
        if (pubnubKeys != null) {
            result += 5 * pubnubKeys.hashCode();
        }
        if (myAuthKey != null) {
            result += myAuthKey.hashCode();
        }
        return result;
    }
}
