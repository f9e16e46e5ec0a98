/*
 * Upload progress dialog used when editing an existing ad. The factory passes the edit-ad title
 * through the arguments, and the overrides supply the edit flow's upload controller and analytics.
 * When the upload finishes, the activity closes with RESULT_AD_PLACED, or, if top-up is enabled,
 * the same dialog turns into a prompt offering a top-up or a plain close.
 */
package be.syvirex.m.fragments.ryi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import be.syvirex.m.R;
import be.syvirex.m.activities.SyiActivity;
import be.syvirex.m.controllers.TopUpAdController;
import be.syvirex.m.fragments.dialogs.AdUploadProgressDialog;
import be.syvirex.m.util.ryi.RyiAnalytics;
import be.syvirex.m.util.syi.AdUploadController;
import be.syvirex.m.util.syi.SyiAnalytics;

import nl.brisabex.android.MpApplication;

public class RyiAdUploadProgressDialog extends AdUploadProgressDialog {

	/**
	 * Returns the base type. The title resource id is stored under the "title" argument key.
	 */
	public static AdUploadProgressDialog newInstance() {
		AdUploadProgressDialog dialog = new RyiAdUploadProgressDialog();
		Bundle args = new Bundle();
		args.putInt("title", R.string.edit_ad);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	protected void putUiToDoneState(final AlertDialog dialog, AdUploadController controller) {
		if(TopUpAdController.isTopUpEnabled()) {
			showTopUpMessage(dialog);
		}else {
			getActivity().setResult(SyiActivity.RESULT_AD_PLACED);
        	getActivity().finish();
		}
	}

	private void showTopUpMessage(final AlertDialog dialog) {
		// Reuses the open dialog, replacing its message and repurposing both buttons instead of
		// opening a new dialog.
		showMessage(dialog, getDialogTitle(), getString(R.string.ryi_message_upload_complete_top_up_ad));

		Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setText(R.string.top_up);
		positiveButton.setEnabled(true);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes with a result code distinct from RESULT_AD_PLACED, which tells the
				// calling screen the user chose to top up.
				getActivity().setResult(9162);
				getActivity().finish();
			}
		});

		Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		negativeButton.setText(R.string.cancel);
		negativeButton.setVisibility(View.VISIBLE);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Records the "AD_EDITED" engagement before closing with the same result as the
				// path without top-up.
				MpApplication.getApptentiveTracker().engage(getActivity(), "AD_EDITED");
				getActivity().setResult(SyiActivity.RESULT_AD_PLACED);
				getActivity().finish();
			}
		});
	}

	@Override
	protected AdUploadController getAdUploadController() {
		return MpApplication.getRyiAdUploadController();
	}

	@Override
	protected SyiAnalytics getSyiAnalytics() {
		return RyiAnalytics.getInstance();
	}
}
