/*
 * Caches the name, amount, date and overflow views of one bid row, looked up once by id in the
 * constructor. fillWithBid then binds a Bid to those views and wires the two optional click
 * listeners.
 */
package be.syvirex.m.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.api.model.Bid;

import nl.brisabex.android.utils.DateFormatter;

import org.jetbrains.annotations.Nullable;

public class BidViewsHolder {
    public final TextView bidderNameView;
    public final TextView bidAmountView;
    public final TextView bidDateView;
    public final View overflowView;

    private final ViewGroup parentLayout;

    public BidViewsHolder(View view) {
        bidderNameView = (TextView) view.findViewById(R.id.bidderName);
        bidAmountView = (TextView) view.findViewById(R.id.bid_amount);
        bidDateView = (TextView) view.findViewById(R.id.bidTime);
        overflowView = view.findViewById(R.id.overflow);
        parentLayout = (ViewGroup) view.findViewById(R.id.parent_layout);
    }

    public void fillWithBid(Bid bid,
                            @Nullable final View.OnClickListener overflowMenuClickListener,
                            @Nullable View.OnClickListener userNameClickListener) {
        bidderNameView.setText(bid.getBidder().getName());
        bidAmountView.setText(bid.getAmountAsString());

        // Enlarges the overflow view's touch target by 50 inside parentLayout, so the small icon
        // is easier to hit.
        UiUtils.increaseTouchableAreaBy(overflowView, parentLayout, 50);
        // The tag is the bid id as a string. The overflow listener receives overflowView, so it
        // can read the tag to learn which bid was clicked.
        if (overflowMenuClickListener == null) {
            overflowView.setVisibility(View.GONE);
            overflowView.setTag(null);
        } else {
            overflowView.setVisibility(View.VISIBLE);
            overflowView.setTag(String.valueOf(bid.id));
        }

        // An id of -1 overrides the branch above. The overflow stays hidden even with a listener,
        // and the date shows "..." instead of a relative date.
        if (bid.id == -1) {
            overflowView.setVisibility(View.GONE);
            bidDateView.setText("...");
        } else {
            String bidDate = DateFormatter.getDateRelativeToToday(bid.date);
            bidDateView.setText(bidDate);
        }

        bidderNameView.setOnClickListener(userNameClickListener);
        // Forwards overflowView rather than v and does nothing without a listener. Each fill
        // replaces the previous listener.
        overflowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (overflowMenuClickListener != null) {
                    overflowMenuClickListener.onClick(overflowView);
                }
            }
        });
    }
}
