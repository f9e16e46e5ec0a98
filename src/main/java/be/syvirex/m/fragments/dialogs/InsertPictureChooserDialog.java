/*
 * Bottom sheet offering two choices: select an existing picture or take a new one. A tap on either
 * view posts an OnViewClickedEvent to the application event bus and then dismisses the sheet. The
 * event carries the tapped view's id, so subscribers tell the two choices apart by comparing it
 * with R.id.select_picture or R.id.take_picture.
 */
package be.syvirex.m.fragments.dialogs;

import android.app.Dialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

public class InsertPictureChooserDialog extends BottomSheetDialogFragment implements View.OnClickListener {
    public static final String TRANSACTION_TAG = "insert_picture_chooser";

    public static class OnViewClickedEvent {
        public final int id;

        public OnViewClickedEvent(final int id) {
            this.id = id;
        }
    }

    @Override
    public void setupDialog(final Dialog dialog, final int style) {
        super.setupDialog(dialog, style);
        // set content view
        dialog.setContentView(R.layout.insert_picture_chooser_popup);

        // get click events
        dialog.findViewById(R.id.select_picture).setOnClickListener(this);
        dialog.findViewById(R.id.take_picture).setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        OnViewClickedEvent event = new OnViewClickedEvent(v.getId());
        MpApplication.getEventBus().post(event);
        dismiss();
    }
}
