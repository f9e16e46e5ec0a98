/*
 * Binds one inflated rating list item to a UserRatingInfo. The constructor looks up the child
 * views once, and fill writes the rater picture, the name, the mark icon, the message and the
 * date. fill also installs click handlers when listeners are given. The holder keeps the rating
 * id, so the owning widget can match a clicked child back to its position. setExpanded switches
 * the message between a short line limit and an effectively unlimited one.
 */
package be.syvirex.m.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.model.UserRatingInfo;

import java.util.HashMap;
import java.util.Map;

import nl.brisabex.android.utils.DateFormatter;
import nl.brisabex.android.utils.MpUiTextUtils;

import org.jetbrains.annotations.Nullable;

public class UsersRatingsViewsHolder {

    public static final int MAX_LINES_COLLAPSED = 4;
    /**
     * High enough to act as no limit for a rating message.
     */
    public static final int MAX_LINES_EXPANDED = 1000;

    private final View rootView;
    private final TextView nameView;
    private final TextView messageView;
    private final TextView dateView;
    private final ImageView ratingMarkView;
    private final View raterInfoBlock;

    private UserPictureView userPictureView;

    /**
     * Maps a rating's rated value to its mark icon. Only the keys -1, 0 and 1 are filled.
     */
    private Map<Integer, Integer> ratingMarks = new HashMap<>();
    private int ratingId;

    public UsersRatingsViewsHolder(View root) {
        ratingMarks.put(-1, R.drawable.ic_rating_mark_negative_24dp);
        ratingMarks.put(0, R.drawable.ic_rating_mark_neutral_24dp);
        ratingMarks.put(1, R.drawable.ic_rating_mark_positive_24dp);

        rootView = root;
        nameView = (TextView) root.findViewById(R.id.user_name);
        messageView = (TextView) root.findViewById(R.id.comment);
        dateView = (TextView) root.findViewById(R.id.date);
        userPictureView = (UserPictureView) root.findViewById(R.id.user_picture);
        ratingMarkView = (ImageView) root.findViewById(R.id.rating_mark);
        raterInfoBlock = root.findViewById(R.id.rater_info_block);
    }

    public void setExpanded(boolean expanded) {
        messageView.setMaxLines(expanded ? MAX_LINES_EXPANDED : MAX_LINES_COLLAPSED);
    }

    public void fill(final UserRatingInfo rating, @Nullable OnRatingClickListener ratingClickListener, @Nullable UsersRatingsWidget.OnClickListener widgetClickListener) {
        // Stored so getRatingId can report which rating this item currently shows.
        ratingId = rating.getId();
        // A null callback means load results are not reported outside the picture view.
        userPictureView.setUserPictureUrl(rating.getRater().getUserPictureUrl(), R.drawable.ic_user_picture_placeholder_light_grey_64dp, null);
        nameView.setText(rating.getRater().getUserName());
        // Runs after setText, so whatever it adds to nameView is not overwritten.
        MpUiTextUtils.appendUserRatingStart(nameView, rating.getRater().getRating());
        ratingMarkView.setImageResource(ratingMarks.get(rating.getRated()));
        messageView.setText(rating.getMessage());
        dateView.setText(DateFormatter.getFormattedDate(rating.getDate()));
        // Handlers are only set, never cleared. A fill with a null listener keeps any handler left
        // by an earlier fill on the same views.
        if (widgetClickListener != null) {
            raterInfoBlock.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    widgetClickListener.onRaterClick(rating.getRater());
                }
            });
        }
        if (ratingClickListener != null) {
            messageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Passes both the holder and the id. The widget uses the id to locate this
                    // item among its children.
                    ratingClickListener.onRatingClick(UsersRatingsViewsHolder.this, rating.getId());
                }
            });
        }
    }

    public View getRootView() {
        return rootView;
    }

    public int getRatingId() {
        return ratingId;
    }

    public interface OnRatingClickListener {
        void onRatingClick(UsersRatingsViewsHolder holder, int ratingId);
    }
}
