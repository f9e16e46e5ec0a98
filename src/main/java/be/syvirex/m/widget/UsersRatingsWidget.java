/*
 * Inflates one list item per rating into a container and tags each item with its
 * UsersRatingsViewsHolder. Clicks on the empty prompt, the rater blocks and the "show more" item
 * all go to one outside OnClickListener. putIntoEmptyState and putIntoContentState switch between
 * the prompt and the list, and addNewRating prepends a single item with a one-time animation. The
 * widget also listens for rating clicks and tracks expandedPosition, the child index of the single
 * expanded message. Every rebuild resets that index, and every prepend shifts it. Item handlers
 * read the listener when items are built, so setClickListener must come before the state methods.
 */
package be.syvirex.m.widget;

import android.animation.LayoutTransition;
import android.animation.LayoutTransition.TransitionListener;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.model.UserProfileInfo;
import be.syvirex.m.model.UserRatingInfo;

import nl.brisabex.android.utils.MpUiTextUtils;

/**
 * A widget that shows the list of received ratings on the user's profile page.
 *
 * States:
 * - Empty: shows a prompt to be the first to rate the user.
 * - Content: shows the user's currently known ratings, and a "show more" item when the server has more ratings.
 */
public class UsersRatingsWidget extends FrameLayout implements UsersRatingsViewsHolder.OnRatingClickListener {

    /**
     * Marks that no message is expanded, or that no child holds a given rating id.
     */
    private static final int POSITION_NOT_FOUND = -1;

    private TextView titleView;
    private ViewGroup ratingsContainer;
    private TextView emptyView;

    private LayoutInflater inflater;

    private OnClickListener clickListener;

    /**
     * Read once from an integer resource in init. It caps only the items built by
     * putIntoContentState.
     */
    private int maxNumberOfRatingsToShow;
    /**
     * This is an index into ratingsContainer's children, not into the profile's rating list.
     */
    private int expandedPosition = POSITION_NOT_FOUND;

    public UsersRatingsWidget(Context context) {
        super(context);
        init();
    }

    public UsersRatingsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UsersRatingsWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public UsersRatingsWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflater = LayoutInflater.from(getContext());
        // Passing this as the root attaches the layout to the widget, which bindViews needs before
        // its findViewById calls.
        inflate(getContext(), R.layout.widget_users_ratings, this);
        maxNumberOfRatingsToShow = getResources().getInteger(R.integer.user_profile_page_ratings_count);
        bindViews();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void bindViews() {
        // These views come from the layout inflated in init.
        titleView = (TextView) findViewById(R.id.title);
        ratingsContainer = (ViewGroup) findViewById(R.id.ratings);
        emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener is read at click time, so it may be set after init.
                if (clickListener != null) {
                    clickListener.onAddRatingClick();
                }
            }
        });
    }

    public void putIntoEmptyState(UserProfileInfo userProfile) {
        updateTitle(userProfile);
        String emptyText = getResources().getString(R.string.be_first_to_rate_user, userProfile.getUserName());
        emptyView.setText(MpUiTextUtils.underlineText(emptyText));
        emptyView.setVisibility(VISIBLE);
        ratingsContainer.setVisibility(GONE);
    }

    public void putIntoContentState(UserProfileInfo userProfile) {
        updateTitle(userProfile);
        // Removing every child also drops the old "show more" item, and the old expanded index no
        // longer points at a valid child.
        ratingsContainer.removeAllViews();
        expandedPosition = POSITION_NOT_FOUND;
        // For example, 7 known ratings and a cap of 5 build 5 items. With 12 ratings on the
        // server, 5 < 12 adds "show more". With 5 on the server, nothing is added.
        final int numberOfRatingsToShow = Math.min(userProfile.getRatings().size(), maxNumberOfRatingsToShow);
        for (int i=0; i<numberOfRatingsToShow; i++) {
            final UserRatingInfo rating = userProfile.getRatings().get(i);
            View view = newRatingView(rating);
            ratingsContainer.addView(view);
        }
        final boolean hasMoreRatingsToShow = numberOfRatingsToShow < userProfile.getRatingsCountOnServer();
        if (hasMoreRatingsToShow) {
            addShowMoreView();
        }
        emptyView.setVisibility(GONE);
        ratingsContainer.setVisibility(VISIBLE);
    }

    private View newRatingView(UserRatingInfo rating) {
        View view = inflater.inflate(R.layout.user_rating_list_item, ratingsContainer, false);
        UsersRatingsViewsHolder holder = new UsersRatingsViewsHolder(view);
        // The tag is how findPositionOfRating and setExpanded reach the holder from a child view.
        view.setTag(holder);
        holder.fill(rating, this, clickListener);
        return view;
    }

    private void addShowMoreView() {
        View showMoreView = inflater.inflate(R.layout.show_more_ratings_list_item, ratingsContainer, false);
        // Without a listener at build time, the "show more" item does nothing when clicked.
        if (clickListener != null) {
            showMoreView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clickListener.onShowMoreClick();
                }
            });
        }
        ratingsContainer.addView(showMoreView);
    }

    public void addNewRating(UserProfileInfo userProfile) {
        // Expects a non-empty rating list with the new rating first.
        UserRatingInfo rating = userProfile.getRatings().get(0);
        View view = newRatingView(rating);
        // Covers adding the first rating while the empty prompt is showing.
        if (ratingsContainer.getVisibility() != VISIBLE) {
            ratingsContainer.setVisibility(VISIBLE);
            emptyView.setVisibility(GONE);
        }
        // Installed only for this insertion, so the add is animated while other changes are not.
        ratingsContainer.setLayoutTransition(new OneTimeLayoutTransition());
        ratingsContainer.addView(view, 0);
        // Inserting at index 0 pushes every child down by one. For example, an expanded item at
        // index 2 moves to 3.
        if (expandedPosition != POSITION_NOT_FOUND) {
            expandedPosition++;
        }
        // The count comes from the given profile. No item is removed, so the list can grow past
        // maxNumberOfRatingsToShow.
        titleView.setText(titleView.getResources().getString(R.string.ratings_of_user, userProfile.getUserName(), userProfile.getRatingsCountOnServer()));
    }

    protected void updateTitle(UserProfileInfo userProfile) {
        String titleText = getResources().getString(R.string.ratings_of_user, userProfile.getUserName(), userProfile.getRatingsCountOnServer());
        titleView.setText(titleText);
    }

    /**
     * Collapses the current item, then toggles. With index 1 expanded, clicking item 1 collapses
     * it and leaves nothing expanded, because setExpanded(-1) does nothing. Clicking item 3
     * instead collapses 1 and expands 3.
     */
    public void onRatingClick(UsersRatingsViewsHolder widget, int ratingId) {
        setExpanded(expandedPosition, false);
        int positionOfRating = findPositionOfRating(ratingId);
        expandedPosition = (expandedPosition == positionOfRating) ? POSITION_NOT_FOUND : positionOfRating;
        setExpanded(expandedPosition, true);
    }

    /**
     * A linear scan that returns the first match. The "show more" child is skipped because its tag
     * is not a holder.
     */
    private int findPositionOfRating(int ratingId) {
        for (int i = 0; i < ratingsContainer.getChildCount(); i++) {
            Object maybeWidget = ratingsContainer.getChildAt(i).getTag();
            if (maybeWidget instanceof UsersRatingsViewsHolder) {
                UsersRatingsViewsHolder widget = (UsersRatingsViewsHolder) maybeWidget;
                if (widget.getRatingId() == ratingId) {
                    return i;
                }
            }
        }
        return POSITION_NOT_FOUND;
    }

    private void setExpanded(int position, boolean expanded) {
        // The bounds check turns -1 and stale indices into no-ops.
        if (position >= 0 && position < ratingsContainer.getChildCount()) {
            Object holder = ratingsContainer.getChildAt(position).getTag();
            if (holder instanceof UsersRatingsViewsHolder) {
                ((UsersRatingsViewsHolder)holder).setExpanded(expanded);
            }
        }
    }

    // Animates a single change, then removes itself from the container
    private class OneTimeLayoutTransition extends LayoutTransition implements TransitionListener {

        OneTimeLayoutTransition() {
            // The transition is its own listener, so endTransition runs for the transitions it
            // starts.
            addTransitionListener(this);
        }

        /**
         * Required by TransitionListener. Nothing needs to happen at the start.
         */
        public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
        }

        @Override
        public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
            // Clears the container's transition once one ends, so later changes are not animated
            // until addNewRating installs a new one.
            ratingsContainer.setLayoutTransition(null);
        }
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * onRaterClick receives the rater of the clicked item, onAddRatingClick comes from the empty
     * prompt, and onShowMoreClick comes from the "show more" item.
     */
    public interface OnClickListener {

        void onRaterClick(UserProfileInfo rater);

        void onAddRatingClick();

        void onShowMoreClick();
    }
}
