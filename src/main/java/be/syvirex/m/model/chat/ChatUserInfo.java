package be.syvirex.m.model.chat;

import java.io.Serializable;

public class ChatUserInfo implements Serializable {
    public int uid;                     // The user ID of the party
    public String name;                 // The display name of the party
    public String auth_key;             // The chat auth key of the user
    public String profile_pic;          // The profile picture thumbnail of the user
    public ChatChannelInfo user_channel; // The user's own chat channel

    /**
     * Equality uses only uid and name. Auth key, picture and channel are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof ChatUserInfo) {
            ChatUserInfo other = (ChatUserInfo)obj;

            boolean sameName = name == null ? other.name == null : (name.equals(other.name));

            result = uid == other.uid && sameName;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals, so equal users hash equally.
        int result = uid;

        if (name != null) {
            result += name.hashCode();
        }
        return result;
    }
}
