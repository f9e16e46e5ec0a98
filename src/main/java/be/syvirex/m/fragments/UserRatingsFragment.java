/*
 * A paged list of user ratings whose data comes from a UserRatingsController supplied by the
 * hosting activity. onAttach takes the controller from the activity and throws if the activity
 * does not provide one. Before attach and after detach, a UserRatingsController.Empty is held, so
 * calls always have a target. The fragment listens on the event bus from onCreateView until
 * onDestroyView and refreshes the list on each invalidation. The adapter pages through the
 * controller, keeps at most one rating expanded, and opens a rater's profile when the rater is
 * tapped.
 */
package be.syvirex.m.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import be.syvirex.m.R;
import be.syvirex.m.activities.userprofile.UserProfileActivity;
import be.syvirex.m.controllers.MultipageItemsController;
import be.syvirex.m.controllers.UserRatingsController;
import be.syvirex.m.fragments.list.BaseListFragment;
import be.syvirex.m.model.UserProfileInfo;
import be.syvirex.m.model.UserRatingInfo;
import be.syvirex.m.util.PaginatedBaseAdapter;
import be.syvirex.m.widget.UsersRatingsViewsHolder;
import be.syvirex.m.widget.UsersRatingsWidget;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserRatingsFragment extends BaseListFragment {

    /**
     * Starting with an Empty controller means getItemsController never returns null before
     * onAttach.
     */
    private UserRatingsController controller = new UserRatingsController.Empty();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        getListView().setDivider(getResources().getDrawable(R.drawable.list_with_icon_divider));
        getListView().setBackgroundColor(getResources().getColor(R.color.white));

        // Registering here is paired with unregistering in onDestroyView, so events only refresh a
        // list whose view exists.
        MpApplication.getEventBus().register(this);

        updateUiState();

        return view;
    }

    @Override
    public void onDestroyView() {
        MpApplication.getEventBus().unregister(this);
        super.onDestroyView();
    }

    @Override
    protected void putUiToEmptyState() {
        super.putUiToEmptyState();
        // The empty text names the user whose ratings are shown, taken from the controller's
        // profile.
        noItemsView.setText(getString(R.string.be_first_to_rate_user, controller.getUserProfile().getUserName()));
    }

    /**
     * The event bus delivers each InvalidatedEvent here while the fragment is registered, and the
     * list then rebinds from the controller.
     */
    public void onEvent(UserRatingsController.InvalidatedEvent event) {
        notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast with the activity's class name, so a wrongly wired host is found at attach
        // time.
        if (!(activity instanceof UserRatingsControllerHolder)) {
            throw new IllegalStateException(
                    activity.getClass().getName() + " must implement " + UserRatingsControllerHolder.class.getName());
        }
        controller = ((UserRatingsControllerHolder) activity).getController();
    }

    @Override
    public void onDetach() {
        // Dropping the activity's controller at detach keeps the fragment from holding it
        // afterwards.
        controller = new UserRatingsController.Empty();
        super.onDetach();
    }

    @Override
    protected ListAdapter newAdapter() {
        return new UserRatingsAdapter();
    }

    @Override
    protected MultipageItemsController<UserRatingInfo> getItemsController() {
        return controller;
    }

    @Override
    protected int getMenuForActionMode() {
        return -1;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    private class UserRatingsAdapter extends PaginatedBaseAdapter {

        /**
         * A value of -1 means no rating is expanded. Only one rating id is stored, so at most one
         * row is expanded at a time.
         */
        private int expandedRatingId = -1;

        private UsersRatingsWidget.OnClickListener widgetClickListener = new UsersRatingsWidget.OnClickListener() {

            @Override
            public void onShowMoreClick() {
                // noop
            }

            @Override
            public void onRaterClick(UserProfileInfo rater) {
                Intent intent = UserProfileActivity.forUser(getActivity(), rater);
                UserRatingsFragment.this.startActivity(intent);
            }

            @Override
            public void onAddRatingClick() {
                // noop
            }
        };

        private UsersRatingsViewsHolder.OnRatingClickListener onRatingClickListener
                = new UsersRatingsViewsHolder.OnRatingClickListener() {

            @Override
            public void onRatingClick(UsersRatingsViewsHolder viewsHolder, int ratingId) {
                // Tapping the expanded rating collapses it. For example, with 5 expanded, tapping
                // 5 gives -1, while tapping 7 gives 7, which collapses 5.
                UserRatingsAdapter.this.expandedRatingId = (UserRatingsAdapter.this.expandedRatingId == ratingId)
                        ? -1
                        : ratingId;

                // A full refresh is needed so the row that was expanded before redraws collapsed.
                notifyDataSetChanged();
            }
        };

        protected UserRatingsAdapter() {
            super(LayoutInflater.from(getActivity()));
        }

        @Override
        protected boolean hasNextPage() {
            return controller.hasNextPage();
        }

        @Override
        protected void loadNextPage() {
            controller.loadNextPage();
        }

        @Override
        protected int getRealCount() {
            return controller.getItemsCount();
        }

        @Override
        protected UserRatingInfo getRealItem(int position) {
            return controller.getItem(position);
        }

        @Override
        protected long getRealItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        protected View getRealView(int position, View convertView, ViewGroup parent) {
            UsersRatingsViewsHolder holder;
            // New rows get a holder stored in the view tag, and recycled rows reuse it from the
            // tag.
            if (convertView == null) {
                View view = inflater.inflate(R.layout.user_rating_list_item, parent, false);
                holder = new UsersRatingsListViewsHolder(view);
                view.setTag(holder);
            } else {
                holder = (UsersRatingsViewsHolder) convertView.getTag();
            }

            UserRatingInfo rating = getRealItem(position);

            holder.fill(rating, onRatingClickListener, widgetClickListener);
            // Expansion is set again on every bind, because a recycled view can still carry the
            // state of its previous rating.
            holder.setExpanded(rating.getId() == expandedRatingId);

            return holder.getRootView();
        }

        private class UsersRatingsListViewsHolder extends UsersRatingsViewsHolder {

            private UsersRatingsListViewsHolder(View rootView) {
                super(rootView);
            }

            @Override
            public void fill(UserRatingInfo rating, @Nullable OnRatingClickListener ratingClickListener,
                             @Nullable UsersRatingsWidget.OnClickListener widgetClickListener) {
                super.fill(rating, ratingClickListener, widgetClickListener);
                // Applied after the base fill, so every list row ends up with a white background.
                getRootView().setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * The contract a hosting activity must meet; onAttach enforces it.
     */
    public interface UserRatingsControllerHolder {

        @NotNull
        UserRatingsController getController();
    }
}
