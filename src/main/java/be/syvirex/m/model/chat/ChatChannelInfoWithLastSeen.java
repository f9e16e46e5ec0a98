/*
 * Extends channel info with the last-seen times of both chat users and a presence flag. Last-seen
 * is stored as milliseconds times 10000 and turned back into a Calendar on read. A missing user
 * record reads as the epoch, so the first real update always wins. updateOtherUserLastSeen only
 * moves the other user's time forward.
 */
package be.syvirex.m.model.chat;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Calendar;

import nl.brisabex.android.MpApplication;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ChatChannelInfoWithLastSeen extends ChatChannelInfo {
    public LastSeenInfo this_user;
    public LastSeenInfo other_user;
    public int show_presence;

    @JsonIgnore
    public Calendar thisUserLastSeen() {
        return getLastSeen(this_user);
    }
    
    @JsonIgnore
    public Calendar otherUserLastSeen() {
        return getLastSeen(other_user);
    }
    
    @JsonIgnore
    public  boolean updateOtherUserLastSeen(Calendar lastSeen) {
	    // A null lastSeen throws here; a missing other_user compares against the epoch, so any
	    // later time is accepted.
	    if (lastSeen.after(otherUserLastSeen())) {
	        if (other_user == null) {
	            other_user = new LastSeenInfo();
	        }
	        // Stored scaled by 10000, e.g. 1500 ms becomes 15000000, and getLastSeen divides it
	        // back.
	        other_user.last_seen = lastSeen.getTimeInMillis() * 10000;
	        return true;
	    } else {
            // An equal or earlier time leaves the stored value alone, so the value never moves
            // backwards.
            return false;
        }
    }

    @NonNull
    protected Calendar getLastSeen(LastSeenInfo userInfo) {
        // A fresh Calendar each call, so callers may change it without touching this object; the
        // time zone does not affect millisecond comparisons.
        Calendar lastSeen = Calendar.getInstance(MpApplication.getTimeZone());
        if (userInfo == null) {
            lastSeen.setTimeInMillis(0);
        } else {
            // Integer division drops any remainder below one millisecond.
            lastSeen.setTimeInMillis(userInfo.last_seen / 10000);
        }
        return lastSeen;
    }

    @SuppressWarnings("PublicField")
    public static class LastSeenInfo implements Serializable {
        public long last_seen;
    }
}
