/*
 * Shows the drag-and-drop hint layout in a dialog that is transparent, sized to its content and
 * closes itself after five seconds. A Handler owned by the fragment schedules that dismissal.
 * Tapping the content removes the pending callback first and then dismisses at once, and touching
 * outside also closes the dialog.
 */
package be.syvirex.m.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

import be.syvirex.m.R;

public class DragDropInfoDialogFragment extends DialogFragment {
    public static final String DRAG_DROP_INFO_DIALOG_TAG = "drag_drop_info_dialog_tag";
    
    /**
     * Created when the fragment is constructed, so it posts to the Looper of the thread that built
     * the fragment; it runs the delayed dismissal.
     */
    private Handler handler = new Handler();

    public static DragDropInfoDialogFragment newInstance() {
        DragDropInfoDialogFragment f = new DragDropInfoDialogFragment();
        return f;
    }
    public static DragDropInfoDialogFragment newInstance(final Bundle args) {
        DragDropInfoDialogFragment f = new DragDropInfoDialogFragment();
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        // One instance is shared by the timer and the click listener, so the click can cancel
        // exactly the dismissal that was scheduled.
        final Runnable runnable  = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };
        final View content = dialog.getLayoutInflater().inflate(R.layout.drag_drop_info_dialog, null);

        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                handler.removeCallbacks(runnable);
                dialog.dismiss();
            }
        });
        // The dialog dismisses itself 5000 ms after creation unless a tap on the content has
        // already removed this callback.
        handler.postDelayed(runnable, 5000);
        return dialog;
    }

}
