/*
 * Supplies the paging hooks of BaseChatMessagesAdapter: the next page is requested through the
 * activity, and the service's history call for this channel tells whether a request is already in
 * flight.
 */
package be.syvirex.m.activities.chat;

import be.syvirex.m.services.chat.ChatService;

class ChatMessagesAdapter extends BaseChatMessagesAdapter
{
    private final ChatActivity chatActivity;


    public ChatMessagesAdapter(ChatActivity chatActivity, ChatService chatService, String channelId)
    {
        super(chatActivity, chatService, channelId);
        this.chatActivity = chatActivity;
    }


    @Override
    protected void requestNextPage()
    {
        chatActivity.loadMoreMessages();
    }


    @Override
    protected boolean isNextPageRequestInProgress()
    {
        // Without a service, no request counts as in progress.
        return chatService == null ? false : chatService.isHistoryCallInProgress(channelId);
    }
}
