/*
 * Tutorial overlay pointing at the contact floating menu's add button; clicking the showcase hides
 * the overlay and opens the contact menu.
 */
package be.syvirex.m.util.showcase;

import android.support.annotation.NonNull;

import be.syvirex.m.R;
import be.syvirex.m.activities.BaseVipSwipeActivity;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class ContactFabOnVipShowcaseHelper extends BaseShowcaseHelper {

	/**
	 * Package-private, so instances come from ShowcaseHelpers.forContactFabOnVip.
	 */
	ContactFabOnVipShowcaseHelper(BaseVipSwipeActivity activity) {
		super(activity);
	}

	@Override
	protected Target getTarget() {
		// Looks up the menu by id when the overlay is built, and targets its add button rather
		// than the menu itself.
		FloatingActionsMenu contactFloatingMenu = (FloatingActionsMenu) activity.findViewById(R.id.contact_menu);
		FloatingActionButton contactFloatingButton = contactFloatingMenu.getAddButton();
		return new ViewTarget(contactFloatingButton);
	}

	@NonNull
	@Override
	protected String getTitle() {
		return getString(R.string.explain_contact_fab_title);
	}

	@NonNull
	@Override
	protected String getMessage() {
		return getString(R.string.explain_contact_fab_message);
	}

	@NonNull
	@Override
	protected ShowcaseView.OnShowcaseClickListener getShowcaseClickListener() {
		return new ShowcaseView.OnShowcaseClickListener() {
            @Override
            public void onShowcaseClick() {
				// Passing null hides the overlay without an analytics event, before the activity
				// opens the contact menu.
				hideViewAndReport(null);
				activity.openContactMenuFormTutorial();
            }

			@Override
			public void onOutsideShowcaseClick() {}
		};
	}

	@NonNull
	@Override
	protected String shotId() {
		// Settings key that marks this tutorial as shown. Changing it would show the tutorial
		// again to users who already saw it.
		return "tutorial_contact_fab_shown";
	}

	@NonNull
	@Override
	protected String getGaCategory() {
		return "contact_fab_tutorial";
	}
}
