/*
 * Represents a bid parsed from the API and can also build a bid locally for a user. Helpers format
 * its amount and its age as Dutch relative-time text, and make a copy of it. Equality and hashing
 * use only id, so every bid made by newBidForUser, which gets id -1, equals every other such bid.
 */
package be.syvirex.m.api.model;

import be.syvirex.m.model.User;

import java.io.Serializable;
import java.util.Date;

import nl.brisabex.android.utils.PriceUtils;

/**
 * Model object representing a bid. This is the json representation as returned by the Api.
 */
public class Bid implements Serializable {

    // Need an id to differentiate bids and match them with values from the api.
    public static final int NEW_BID_ID = -1;

    public int uid;
    public int id;
    public Date date;
    public int amount;
    public boolean is_deletable;
    public User bidder;

    public Bid() {
    }

    public Bid(int id, int amount, Date date, int uid) {
        this.id = id;
        this.amount = amount;
        this.date = date;
        this.uid = uid;
    }

    /**
     * Builds a bid for the given user with the current time and NEW_BID_ID, marked deletable. uid
     * is left at 0.
     */
    public static Bid newBidForUser(int amountInCents, User user) {
        Bid bid = new Bid();
        bid.amount = amountInCents;
        bid.bidder = user;
        bid.id = Bid.NEW_BID_ID;
        bid.is_deletable = true;
        bid.date = new Date();

        return bid;
    }

    public int getUid() {
        return uid;
    }

    public User getBidder() {
        return bidder;
    }

    public boolean isDeletable() {
        return is_deletable;
    }

    public String getAmountAsString() {
        return PriceUtils.centsToEuroString(this.amount);
    }

    public String getTime() {
        // Now and the bid date are each truncated to whole seconds before subtracting. A null date
        // throws NullPointerException, and a future date gives a negative value that falls into
        // the first branch.
        long secondsAgo = System.currentTimeMillis() / 1000 - date.getTime() / 1000;

        if (secondsAgo < 60) {
            return "< 1 minuut geleden";
        }

        if (secondsAgo < 60 * 2) {
            return "1 minuut geleden";
        }

        if (secondsAgo < 3600) {
            // Integer division already floors the result; for example, 150 seconds gives "2
            // minuten geleden".
            return String.format("%d minuten geleden", (int) Math.floor(secondsAgo / 60));
        }

        if (secondsAgo < 3600 * 24) {
            return String.format("%d uur geleden", (int) Math.floor(secondsAgo / 3600));
        }

        // Covers ages from 86400 up to 172799 seconds.
        if (secondsAgo < 3600 * 24 * 2) {
            return "1 dag geleden";
        }

        if (secondsAgo < 3600 * 24 * 7) {
            return String.format("%d dagen geleden", (int) Math.floor(secondsAgo / (3600 * 24)));
        }

        // For example, 10 days is 864000 seconds, which is at least 604800 and below 1209600, so
        // it gives "1 week geleden".
        if (secondsAgo < 3600 * 24 * 7 * 2) {
            return "1 week geleden";
        }

        return String.format("%d weken geleden", (int) Math.floor(secondsAgo / (3600 * 24 * 7)));
    }

    /**
     * Get a copy of this bid.
     *
     * @return The bid copy.
     */
    public Bid copy() {
        // The copy is shallow: the date and bidder references are shared with the original, so
        // changing one changes the other.
        Bid bid = new Bid();
        bid.id = this.id;
        bid.date = this.date;
        bid.is_deletable = this.is_deletable;
        bid.amount = this.amount;
        bid.bidder = this.bidder;
        bid.uid = this.uid;
        return bid;
    }

    @Override
    public int hashCode() {
        // Returning id keeps the hash consistent with equals, which compares only id.
        return this.id;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof Bid) {
            return this.id == ((Bid) object).id;
        } else {
            return false;
        }
    }
}
