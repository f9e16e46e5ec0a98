/*
 * Adapts the chat-archive confirmation dialog to muting a user. It supplies the mute title,
 * message and button texts, and a MuteUserRequest built for the chat's channel. When the request
 * succeeds, the success event sets RESULT_CODE_CHAT_MUTED on the host activity and finishes it.
 * When it fails, the failure event stores the user-friendly message and switches the dialog into
 * the error state.
 */
package be.syvirex.m.fragments.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;

import be.syvirex.m.R;
import be.syvirex.m.activities.chat.ChatActivity;
import be.syvirex.m.network.requests.chat.MuteUserRequest;

import com.android.volley.Request;

public class MuteUserDialogFragment extends ArchiveChatDialogFragment {
    /**
     * Stores the channel id in the arguments under the key channel_id; getApiRequest builds the
     * request from the inherited channelId field.
     */
    public static MuteUserDialogFragment forChat(String channelId) {
        MuteUserDialogFragment dialog = new MuteUserDialogFragment();
        Bundle args = new Bundle();
        args.putString("channel_id", channelId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected int getDialogTitle() {
        return R.string.mute_user;
    }

    @Override
    protected int getPreMessageText() {
        return R.string.mute_user_message;
    }

    @Override
    protected int getPositiveButtonText() {
        return R.string.mute_user;
    }

    @Override
    @NonNull
    protected Request getApiRequest() {
        return new MuteUserRequest(channelId);
    }

    public void onEvent(MuteUserRequest.UserMutedEvent event) {
        onFlowFinishedOk();
    }

    @Override
    protected void onFlowFinishedOk() {
        // Result code tells the calling activity that the user was muted
        getActivity().setResult(ChatActivity.RESULT_CODE_CHAT_MUTED);
        getActivity().finish();
    }

    public void onEvent(MuteUserRequest.MuteUserRequestFailedEvent event) {
        userFriendlyErrorMessage = event.getUserFriendlyMessage();
        setUiState(State.ERROR);
    }
}
