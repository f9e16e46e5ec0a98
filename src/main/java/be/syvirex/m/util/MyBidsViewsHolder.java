/*
 * Fills one list row for an ad the logged-in user has bid on. It first binds the fields shared
 * with other ad rows through fillCommonFields. It then writes a "my bid" label, the bid date
 * relative to today and the bid amount converted from cents to a euro string. The amount gets one
 * of three color pairs, chosen by comparing the logged-in user's uid against the ad's highest
 * bids. isMyBidHighest builds on isMyBidOneOfHighestBids, and both read the user from the
 * MpApplication singleton.
 */
package be.syvirex.m.util;

import android.content.res.Resources;
import android.view.View;

import be.syvirex.m.R;
import be.syvirex.m.api.model.Bid;
import be.syvirex.m.model.User;

import java.util.Iterator;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.utils.DateFormatter;
import nl.brisabex.android.utils.PriceUtils;

/**
 * UI elements holder for my bids list items. This class represent an ad that could be bid on,
 * and contains all relevant data regarding the owner's bids in that ad.
 */
public class MyBidsViewsHolder extends AdViewsHolder {

    public MyBidsViewsHolder(View formerBind) {
        super(formerBind);
    }

    /**
     * Uses the {@link #extraLine1LeftView} as label for the bid, the
     * {@link #extraLine2RightView} to show the bid amount, colored by whether
     * the bid is (one of) the highest, and the {@link #extraLine2LeftView} to
     * show the bid date.
     */
    public void fillWithMyBid(Ad adContainingMyBid,
                              int idx,
                              int count,
                              AdViewsHolder.OnOverflowMenuClickListener
                              onOverflowMenuClickListener) {
        super.fillCommonFields(adContainingMyBid, idx, onOverflowMenuClickListener);
        Resources r = parentLayout.getResources();
        String myBid = r.getString(R.string.my_bid);
        // getMyBid() must return a bid here, since its date and amount are read without a null
        // check; a null bid throws NullPointerException.
        String dateRelativeToToday = DateFormatter.getDateRelativeToToday(adContainingMyBid.getMyBid().date);
        String formattedBidAmount = PriceUtils.centsToEuroString(adContainingMyBid.getMyBid().amount);
        UiUtils.setText(extraLine1LeftView, myBid);
        // The right view of the first extra line is hidden, so the label stands alone on that
        // line.
        UiUtils.setVisibility(extraLine1RightView, View.GONE);
        UiUtils.setText(extraLine2RightView, formattedBidAmount);
        UiUtils.setText(extraLine2LeftView, dateRelativeToToday);
        if (extraLine1LeftView != null) {
            // Zero for all four positions removes every compound drawable, so no icon stays next
            // to the label on this view.
            extraLine1LeftView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        int backgroundColor;
        int textColor;
        // The highest check must come first because a sole highest bid also matches the
        // one-of-highest test. With highest bids [other, me] the row gets the one-of-highest
        // colors; with [me] it gets the highest colors; with [other], or a null list, it gets the
        // not-highest colors.
        if (isMyBidHighest(adContainingMyBid)) {
            backgroundColor = r.getColor(R.color.highest_bid_background);
            textColor = r.getColor(R.color.highest_bid_text);
        } else if (isMyBidOneOfHighestBids(adContainingMyBid)) {
            backgroundColor = r.getColor(R.color.one_of_highest_bids_background);
            textColor = r.getColor(R.color.one_of_highest_bids_text);
        } else {
            backgroundColor = r.getColor(R.color.not_highest_bid_background);
            textColor = r.getColor(R.color.not_highest_bid_text);
        }
        if (extraLine2RightView != null) {
            extraLine2RightView.setTextColor(textColor);
            extraLine2RightView.setBackgroundColor(backgroundColor);
            // setPadding takes raw pixels, so this is 8 px on every side whatever the screen
            // density.
            extraLine2RightView.setPadding(8, 8, 8, 8);
        }
    }

    /**
     * True only when the user's bid is among the highest bids and that list has exactly one entry.
     * A null list gives false.
     */
    private boolean isMyBidHighest(Ad ad) {
        boolean result = false;
        if (ad.getHighestBids() != null) {
            result = isMyBidOneOfHighestBids(ad) && ad.getHighestBids().size() == 1;
        }
        return result;
    }

    /**
     * Walks the ad's highest bids and stops at the first whose uid matches the logged-in user's. A
     * null list or no logged-in user gives false.
     */
    private boolean isMyBidOneOfHighestBids(Ad ad) {
        boolean result = false;
        if (ad.getHighestBids() != null) {
            User user = MpApplication.getInstance().getLoggedInUser();
            if (user != null) {
                Iterator<Bid> iterator = ad.getHighestBids().iterator();
                while (iterator.hasNext()) {
                    Bid bid = iterator.next();
                    if (bid.getUid() == user.getUid()) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
