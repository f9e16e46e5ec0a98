/*
 * Confirms and performs the archiving of a chat channel in a dialog with three UI states: a
 * confirmation message, a waiting view, and an error with retry. A positive click in the message
 * or error state queues the request from getApiRequest on the shared request queue and switches to
 * waiting. The request's success and failure events, received through the event bus between
 * onCreate and onDestroy, either finish the activity with RESULT_CODE_CHAT_ARCHIVED or show the
 * error. The current state and error text survive recreation through the saved instance state, and
 * subclasses can swap the title, texts and request.
 */
package be.syvirex.m.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.activities.chat.ChatActivity;
import be.syvirex.m.network.requests.chat.ArchiveChatRequest;
import be.syvirex.m.util.DialogUtils;
import be.syvirex.m.util.UiUtils;

import com.android.volley.Request;

import nl.brisabex.android.MpApplication;

public class ArchiveChatDialogFragment extends DialogFragment implements View.OnClickListener {

    protected static final String EXTRA_CHANNEL_ID = "channel_id";

    // UI state
    protected enum State {
        /**
         * Saved by ordinal, so reordering or inserting constants changes how previously saved
         * states are restored.
         */
        PRE_MESSAGE,
        WAITING,
        ERROR,
    }

    private State uiState = State.PRE_MESSAGE;

    protected String channelId;
    /**
     * String resource id shown in ERROR. It starts as the generic unknown-error text until a
     * failure event supplies another.
     */
    protected int userFriendlyErrorMessage = R.string.unknownError;

    /**
     * Puts the channel id into the arguments; onCreate rejects a missing or empty id.
     */
    public static ArchiveChatDialogFragment forChat(String channelId) {
        ArchiveChatDialogFragment dialog = new ArchiveChatDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_CHANNEL_ID, channelId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            channelId = getArguments().getString(EXTRA_CHANNEL_ID);
        }
        if (TextUtils.isEmpty(channelId)) {
            throw new IllegalArgumentException("Channel id not found in arguments");
        }

        if (savedInstanceState != null) {
            // Reads back the ordinal written in onSaveInstanceState. A bundle without it falls
            // back to PRE_MESSAGE.
            uiState = State.values()[savedInstanceState.getInt(EXTRA_STATE, 0)];
            userFriendlyErrorMessage = savedInstanceState.getInt(EXTRA_ERROR_MESSAGE, R.string.unknownError);
        }

        // Registered before any request can be sent, so the archive result events are not missed.
        // It is unregistered in onDestroy.
        MpApplication.getEventBus().register(this);
    }

    // UI elements
    private View waitingView;
    private View contentView;
    private TextView primaryMessageView;
    private TextView secondaryMessageView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view references are kept in fields because setUiState switches them on every state
        // change.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.top_up_ad_dialog, null);
        waitingView = rootView.findViewById(R.id.waiting_view);
        contentView = rootView.findViewById(R.id.content_view);

        primaryMessageView = (TextView) rootView.findViewById(R.id.primary_message);
        secondaryMessageView = (TextView) rootView.findViewById(R.id.secondary_message);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        // Both buttons start with null listeners; the positive one is rebound in onShow so that
        // its clicks reach onClick below.
        dialog.setTitle(getDialogTitle()).
                setView(rootView).
                setNegativeButton(R.string.cancel, null).
                setPositiveButton(getPositiveButtonText(), null);

        AlertDialog alertDialog = dialog.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Runs on each show, once the buttons exist, and reapplies the stored uiState so a
                // recreated dialog resumes in its saved state.
                UiUtils.setOnClickListener(DialogUtils.getPositiveButton(dialog), ArchiveChatDialogFragment.this);
                DialogUtils.colorDialogButtons(dialog);
                setUiState(uiState);
            }
        });
        return alertDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // On user cancel, cancel any active requests.
        MpApplication.getRequestQueue().cancelAll(ArchiveChatRequest.TAG);
        super.onCancel(dialog);
    }

    private static final String EXTRA_STATE = "state";
    private static final String EXTRA_ERROR_MESSAGE = "error_message";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_STATE, uiState.ordinal());
        outState.putInt(EXTRA_ERROR_MESSAGE, userFriendlyErrorMessage);
    }

    protected void setUiState(State state) {
        // The state is stored before drawing, so onClick and onSaveInstanceState see the new one.
        // WAITING only disables the button and swaps views, leaving the message texts untouched.
        uiState = state;
        switch (uiState) {
            case PRE_MESSAGE:
                primaryMessageView.setText(getPreMessageText());
                secondaryMessageView.setText(null);

                UiUtils.setText(DialogUtils.getPositiveButton(getDialog()), getString(getPositiveButtonText()));
                UiUtils.setEnabled(DialogUtils.getPositiveButton(getDialog()), true);

                waitingView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                break;
            case WAITING:
                UiUtils.setEnabled(DialogUtils.getPositiveButton(getDialog()), false);

                waitingView.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.GONE);
                break;
            case ERROR:
                primaryMessageView.setText(userFriendlyErrorMessage);
                secondaryMessageView.setText(null);

                UiUtils.setText(DialogUtils.getPositiveButton(getDialog()), getString(R.string.retry));
                UiUtils.setEnabled(DialogUtils.getPositiveButton(getDialog()), true);

                waitingView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks while WAITING do nothing, so only one request is queued per attempt. A retry from
        // ERROR sends a fresh request from getApiRequest.
        switch (uiState) {
            case PRE_MESSAGE:
            case ERROR:
                MpApplication.getRequestQueue().add(getApiRequest());
                setUiState(State.WAITING);
                break;
        }
    }

    public void onEvent(ArchiveChatRequest.ChatArchivedEvent event) {
        // Success ends the hosting activity with RESULT_CODE_CHAT_ARCHIVED rather than only
        // closing the dialog.
        onFlowFinishedOk();
    }

    protected void onFlowFinishedOk() {
        getActivity().setResult(ChatActivity.RESULT_CODE_CHAT_ARCHIVED);
        getActivity().finish();
    }

    public void onEvent(ArchiveChatRequest.ArchiveChatRequestFailedEvent event) {
        // The failure event supplies a string resource id, which ERROR then shows next to a Retry
        // button.
        userFriendlyErrorMessage = event.getUserFriendlyMessage();
        setUiState(State.ERROR);
    }

    protected int getDialogTitle() {
        return R.string.archive_chat_title;
    }

    protected int getPositiveButtonText() {
        return R.string.archive;
    }

    protected int getPreMessageText() {
        return R.string.archive_chat_message;
    }

    @NonNull
    protected Request getApiRequest() {
        return new ArchiveChatRequest(channelId);
    }

    @Override
    public void onDestroy() {
        MpApplication.getEventBus().unregister(this);
        super.onDestroy();
    }

}
