/*
 * Wraps the chat screen's views for a ChatActivity and turns activity state into what the user
 * sees. The constructor finds the views and wires every listener. The activity then drives the
 * connecting, connected, error and blocked states, which enable or disable input and show the
 * waiting or error view. The waiting view appears only if connecting lasts past one second,
 * because the connected and error states remove the delayed runnable. Canned-reply clicks,
 * image-attach taps and the text watcher write back into the activity and its analytics.
 */
package be.syvirex.m.activities.chat;

import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.activities.VipFromChatActivity;
import be.syvirex.m.model.chat.ChatInfo;
import be.syvirex.m.util.AdViewsHolder;
import be.syvirex.m.widget.ChatMessagesView;
import be.syvirex.m.widget.ToolbarWithUserInfo;

import nl.brisabex.android.datamodel.Ad;

class ChatActivityViews implements View.OnClickListener,
                                   TextView.OnEditorActionListener
{
    private final ChatActivity chatActivity;

    private EditText messageView;
    ChatMessagesView messagesView;
    private View sendView;
    private TextView errorView;
    private View waitingView;
    CannedRepliesWidgetWrapper cannedRepliesWidgetWrapper;
    private View adView;

    private Handler handler = new Handler();
    /**
     * Posted with a one-second delay by putUiToConnectingState and removed by the connected and
     * error states, so a quick connection never shows the waiting view.
     */
    private Runnable showWaitingViewRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            waitingView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Records the clicked position on the activity before filling the field;
     * ChatAnalytics.reportChatSuccess later reads that position to label its event.
     */
    private CannedRepliesWidgetWrapper.OnCannedReplyClickListener onCannedReplyClickListener =
            new CannedRepliesWidgetWrapper.OnCannedReplyClickListener()
    {
        @Override
        public void onCannedReplyClick(int position, String text)
        {
            chatActivity.usedCannedReplyPosition = position;
            messageView.setText(text);
        }
    };

    /**
     * Detects clicks on image-attach button on message text field
     */
    private View.OnTouchListener onMessageTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Only the press is handled here; every other action returns false, so the EditText
            // keeps its normal cursor and selection handling.
            if (event.getAction() != MotionEvent.ACTION_DOWN)
                return false;

            // right drawable on messageView is the image-attach button
            int drawableWidth = messageView.getCompoundDrawables()[2].getBounds().width();
            int drawableStartX = drawableWidth + messageView.getPaddingRight();
            float touchX = event.getX();

            // The tap counts when it lands within the drawable width plus right padding from the
            // right edge. For a 400 px field, a 48 px drawable and 16 px padding, drawableStartX
            // is 64, so x from 336 up opens the picture picker, and returning true consumes the
            // press.
            if (touchX >= messageView.getWidth() - drawableStartX)
            {
                chatActivity.onAddPictureClick();
                return true;
            }

            return false;
        }
    };


    ChatActivityViews(ChatActivity chatActivity)
    {
        this.chatActivity = chatActivity;

        messageView = (EditText)chatActivity.findViewById(R.id.message);
        messagesView = (ChatMessagesView)chatActivity.findViewById(R.id.messages);
        // Stacking from the bottom with always-scroll transcript mode keeps the newest message in
        // view as rows are added.
        messagesView.setStackFromBottom(true);
        messagesView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        sendView = chatActivity.findViewById(R.id.send);
        errorView = (TextView)chatActivity.findViewById(R.id.error_view);
        waitingView = chatActivity.findViewById(R.id.waiting_view);
        cannedRepliesWidgetWrapper = new CannedRepliesWidgetWrapper(chatActivity.findViewById(R.id.canned_replies));
        adView = chatActivity.findViewById(R.id.row);
        adView.setBackgroundResource(R.drawable.white_with_feedback);

        adView.setOnClickListener(this);
        sendView.setOnClickListener(this);
        messageView.setOnEditorActionListener(this);
        messageView.setOnTouchListener(onMessageTouchListener);
        messageView.addTextChangedListener(new ReportingTextWatcher());
        cannedRepliesWidgetWrapper.setOnCannedReplyClickListener(onCannedReplyClickListener);
    }


    void putUiToConnectingState()
    {
        messageView.setEnabled(false);
        sendView.setEnabled(false);
        errorView.setVisibility(View.GONE);
        cannedRepliesWidgetWrapper.hide();
        // Each call posts one more delayed run; removeCallbacks in the other states drops every
        // pending post of this runnable.
        handler.postDelayed(showWaitingViewRunnable, 1000L);
    }


    void putUiToConnectedState()
    {
        messageView.setEnabled(true);
        sendView.setEnabled(true);
        errorView.setVisibility(View.GONE);
        cannedRepliesWidgetWrapper.hide();
        handler.removeCallbacks(showWaitingViewRunnable);
        waitingView.setVisibility(View.GONE);
    }


    void putUiToErrorState(String userFriendlyErrorMessage)
    {
        messageView.setEnabled(false);
        sendView.setEnabled(false);
        errorView.setText(userFriendlyErrorMessage);
        errorView.setVisibility(View.VISIBLE);
        cannedRepliesWidgetWrapper.hide();
        handler.removeCallbacks(showWaitingViewRunnable);
        waitingView.setVisibility(View.GONE);
    }


    void putUiToBlockedState()
    {
        // Blocked reuses the error state with a fixed message, so input stays disabled.
        putUiToErrorState(chatActivity.getString(R.string.message_chat_blocked));
    }


    void updateAdView()
    {
        Ad ad = chatActivity.getAd();
        // A rejected ad hides the row, which also makes its click listener unreachable.
        if (chatActivity.isAdValid(ad))
        {
            adView.setVisibility(View.VISIBLE);
            new AdViewsHolder(adView).fillWithAd(ad, 0);
        }
        else
        {
            adView.setVisibility(View.GONE);
        }
    }


    void showCannedReplies()
    {
        cannedRepliesWidgetWrapper.show();
    }


    void hideCannedReplies()
    {
        cannedRepliesWidgetWrapper.hide();
    }


    void updateActionBar()
    {
        ToolbarWithUserInfo toolbar = ToolbarWithUserInfo.addTo(chatActivity);
        if (toolbar != null)
        {
            ChatInfo chat = chatActivity.findChat();
            // Without chat info the toolbar is still added but gets no name, picture or click
            // handler.
            if (chat == null) return;

            toolbar.setUserName(chat.otherUserName());
            toolbar.setUserPicture(chat.other_user.profile_pic);
            toolbar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    chatActivity.openOtherUserProfile();
                }
            });
        }
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.row:
                Intent vip = VipFromChatActivity.forAd(chatActivity, chatActivity.getAd().getAdId());
                chatActivity.startActivity(vip);
                break;
            case R.id.send:
                sendTextMessage();
                break;
        }
    }


    private void sendTextMessage()
    {
        String text = messageView.getText().toString();
        boolean messageSent = chatActivity.sendTextMessage(text);
        // The field is cleared only when the activity reports the message as sent, so a rejected
        // send keeps the typed text. Clearing also runs the text watcher, which sees a change from
        // non-empty to empty and reports nothing.
        if (messageSent)
            messageView.setText(null);
    }


    // called when pressing edit field Enter (Done button)
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Any editor action sends the text, whatever its actionId, and returning true consumes it.
        sendTextMessage();
        return true;
    }


    /**
     * Detects one event: text entered the field.
     */
    private class ReportingTextWatcher implements TextWatcher
    {
        /**
         * The length is captured before each edit so afterTextChanged can spot the change from
         * empty to non-empty.
         */
        private int textLengthBeforeChange = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            textLengthBeforeChange = s.length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // True only when the field goes from empty to having text: typing "h" into an empty
            // field gives 0 then 1. A canned reply filling an empty field counts too. The
            // analytics call sends the report only for the first true value.
            boolean sendAttemptHappened = (textLengthBeforeChange == 0) && (s.length() > 0);
            chatActivity.analytics.reportMessageSendAttemptOnce(sendAttemptHappened);
        }
    }

}
