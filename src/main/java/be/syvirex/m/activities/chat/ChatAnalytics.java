/*
 * Sends the chat screen's analytics through the app-wide tracker and request queue. Each tracker
 * event is tagged with custom dimensions built once in the constructor from the channel id and the
 * logged-in user. The three boolean flags make the chat-begin, first-message and send-attempt
 * reports fire at most once per instance, while the success and failure reports fire on every
 * call.
 */
package be.syvirex.m.activities.chat;

import be.syvirex.m.chat.model.Message;
import be.syvirex.m.network.requests.chat.ChatNewMessageSentRequest;
import be.syvirex.m.services.chat.ChatService;
import be.syvirex.m.tracking.CustomDimensionInfo;
import be.syvirex.m.tracking.GaCustomDimensions;

import nl.brisabex.android.MpApplication;

class ChatAnalytics
{
    boolean chatBeginReported = false;
    boolean newMessageReported = false;
    boolean messageAttemptReported = false;

    private final ChatActivity chatActivity;
    private CustomDimensionInfo[] customDimensions;


    ChatAnalytics(ChatActivity chatActivity, String channelId)
    {
        this.chatActivity = chatActivity;

        // The logged-in user id is read only here, so the dimensions keep the role the user had
        // when the screen opened.
        customDimensions = buildCustomDimensions(channelId, MpApplication.getInstance().getLoggedInUserId());
    }


    void reportChatBeginOnce()
    {
        if (!chatBeginReported)
        {
            String label = String.valueOf(ChatService.adId(chatActivity.channelId));
            MpApplication.getGaTracker().sendEvent(chatActivity.getGaScreenName(), "R2SChatBegin", label, null, customDimensions);
            chatBeginReported = true;
        }
    }


    void reportNewMessageOnce()
    {
        if (!newMessageReported)
        {
            // The first new message is reported as a network request for the channel rather than
            // as a tracker event.
            ChatNewMessageSentRequest request = new ChatNewMessageSentRequest(chatActivity.channelId);
            MpApplication.getRequestQueue().add(request);
            newMessageReported = true;
        }
    }


    void reportChatSuccess()
    {
        String label = null;
        // -1 means no canned reply was used. Otherwise the label pairs the reply text with a
        // one-based id, so position 0 gives PrecannedId=1.
        if (chatActivity.usedCannedReplyPosition != -1)
        {
            CannedRepliesWidgetWrapper cannedRepliesWidgetWrapper = chatActivity.views.cannedRepliesWidgetWrapper;
            String cannedReplyText = cannedRepliesWidgetWrapper.getCannedReplyText(chatActivity.usedCannedReplyPosition);
            label = "PrecannedMessage=" + cannedReplyText + ";PrecannedId=" + (chatActivity.usedCannedReplyPosition + 1);
        }
        MpApplication.getGaTracker().sendSuccess(chatActivity.getGaScreenName(), "R2SChat", label, null, customDimensions);
    }


    void reportMessageSendSuccess(Message message)
    {
        String label;

        switch (message.getPayload().getType())
        {
            case MESSAGE:
                label = "image=No";
                break;
            case IMAGE:
                label = "image=Yes";
                break;
            // Payload types other than text and image get an empty label.
            default: label = "";
        }

        MpApplication.getGaTracker().sendSuccess(chatActivity.getGaScreenName(), "MessageSend", label, null, customDimensions);
    }


    void reportMessageSendFail()
    {
        MpApplication.getGaTracker().sendEvent(chatActivity.getGaScreenName(), "MessageSendFail", null, null, customDimensions);
    }


    void reportMessageSendAttemptOnce(boolean messageSendAttemptHappened)
    {
        // Calls with false are ignored and don't set the flag, so only the first true call sends
        // the attempt.
        if (!messageAttemptReported && messageSendAttemptHappened)
        {
            MpApplication.getGaTracker().sendAttempt(chatActivity.getGaScreenName(), "R2SMessageSend", null, null, customDimensions);
            messageAttemptReported = true;
        }
    }


    private CustomDimensionInfo[] buildCustomDimensions(final String channelId, final int loggedInUserId)
    {
        int sellerId = ChatService.sellerId(channelId);
        int buyerId = ChatService.buyerId(channelId);
        // The user is the buyer when the buyer id parsed from the channel id matches. Dimension
        // 146 then holds the hashed seller id, otherwise the hashed buyer id, so it always carries
        // the other party.
        boolean B2SChat = buyerId == loggedInUserId;

        CustomDimensionInfo d37 = new CustomDimensionInfo(37, B2SChat ? "CHAT_B2S" : "CHAT_S2B");
        CustomDimensionInfo d146 = new CustomDimensionInfo(146, B2SChat ? GaCustomDimensions.hash(sellerId) : GaCustomDimensions.hash(buyerId));
        CustomDimensionInfo d144 = new CustomDimensionInfo(144, GaCustomDimensions.hash(channelId));

        return new CustomDimensionInfo[]{ d37, d144, d146 };
    }
}
