/*
 * Binds a name label and a user picture inside the activity's toolbar. The user-info layout is
 * added only when the toolbar does not already contain it, so repeated addTo calls reuse the same
 * views. It returns null when the activity has no toolbar.
 */
package be.syvirex.m.widget;

import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.activities.ShBaseDrawerActivity;

import nl.brisabex.android.utils.MpUiTextUtils;

import org.jetbrains.annotations.Nullable;

public class ToolbarWithUserInfo {

	private final TextView titleView;
	private final UserPictureView pictureView;

	private ToolbarWithUserInfo(View rootView)
	{
		titleView = (TextView)rootView.findViewById(R.id.title);
		pictureView = (UserPictureView)rootView.findViewById(R.id.picture);
	}

	@Nullable
	public static ToolbarWithUserInfo addTo(ShBaseDrawerActivity activity)
	{
		Toolbar toolbar = activity.getToolbar();
		if (toolbar == null) {
			return null;
		}
		else {
			// Checking for the block first keeps repeated calls from inflating a second copy.
			View customView = toolbar.findViewById(R.id.user_info_block);
			if (customView == null) {
				// With attachToRoot true, inflate returns the toolbar rather than the new block.
				// The constructor's lookups still find the title and picture, because findViewById
				// searches the toolbar's descendants.
				customView = LayoutInflater.from(activity).inflate(R.layout.action_bar_with_user_info, toolbar, true);
			}
			return new ToolbarWithUserInfo(customView);
		}
	}

	public void setUserName(String title)
	{
		titleView.setText(title);
	}

	public void setUserRating(int amountRatings)
	{
		MpUiTextUtils.appendUserRatingStart(titleView, amountRatings);
	}

	public void setUserPicture(String pictureUrl)
	{
		// The view's tag holds the last requested URL, so an unchanged URL skips reloading. A null
		// URL is always passed on.
		Object lastUserPictureUrl = pictureView.getTag();
		if(pictureUrl == null || !pictureUrl.equals(lastUserPictureUrl)) {
			pictureView.setTag(pictureUrl);
			pictureView.setUserPictureUrl(pictureUrl, R.drawable.ic_user_picture_placeholder_white_64dp, null);
		}
	}

	public void setOnClickListener(View.OnClickListener listener)
	{
		pictureView.setOnClickListener(listener);
		titleView.setOnClickListener(listener);
	}
}
