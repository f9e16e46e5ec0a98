/*
 * Extends BidsFragment for auctions with a fixed end time, which must be given in the arguments.
 * Each time updateUiState runs, it compares the current time with that end time. Once the auction
 * has ended, the bid widget and the empty view are hidden and an "auction has ended" view is
 * shown. Placing a bid first shows a short toast, then leaves the work to the base class.
 */
package be.syvirex.m.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import be.syvirex.m.R;

import java.util.Date;

import nl.brisabex.android.MpApplication;

public class TelevieBidsFragment extends BidsFragment {

    public static final String EXTRA_AUCTION_END_TIME = "auction_end_time";

    private View auctionHasEndedView;
    private Date auctionEndTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The argument must be a Date stored as a Serializable under EXTRA_AUCTION_END_TIME;
        // otherwise the check below throws.
        auctionEndTime = (Date) getArguments().getSerializable(EXTRA_AUCTION_END_TIME);

        if (auctionEndTime == null) {
            throw new IllegalArgumentException("Auction end time not found in arguments");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        auctionHasEndedView = view.findViewById(R.id.auction_has_ended);

        return view;
    }

    @Override
    public void onPlaceBidClick(int bidAmount) {
        // The toast appears before the base class handles the bid, for every amount.
        Toast.makeText(getActivity(), R.string.televie_place_bid_message, Toast.LENGTH_SHORT).show();
        super.onPlaceBidClick(bidAmount);
    }

    @Override
    protected void updateUiState() {
        super.updateUiState();

        boolean auctionHasEnded = auctionHasEnded();

        // The two views are mutually exclusive. They only change when updateUiState runs again,
        // not when the end time passes. A running auction keeps the owner rule of the base class.
        placeBidWidget.setVisibility(auctionHasEnded ? View.GONE : placeBidWidget.getVisibility());
        auctionHasEndedView.setVisibility(auctionHasEnded ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void putUiToEmptyState() {
        super.putUiToEmptyState();

        // After the end time, the empty container stays hidden, so the ended view is the only
        // message shown.
        emptyViewContainer.setVisibility(auctionHasEnded() ? View.GONE : View.VISIBLE);
    }

    private boolean auctionHasEnded() {
        // The comparison is strict, so at the exact end millisecond the auction still counts as
        // running.
        return MpApplication.currentTimeMillis() > auctionEndTime.getTime();
    }


}
