/*
 * Captures how the activity enters a conversation: start opens a new channel from the seller and
 * buyer ids parsed out of the channel id, and join enters an existing ChatInfo. Nothing happens
 * until startChat is called, and the ad and chat service are read at that moment rather than when
 * the starter is made.
 */
package be.syvirex.m.activities.chat;

import be.syvirex.m.model.chat.ChatInfo;
import be.syvirex.m.services.chat.ChatService;

import nl.brisabex.android.datamodel.Ad;

abstract class ChatStarter
{
    static ChatStarter start(final ChatActivity chatActivity, final String channelId)
    {
        return new ChatStarter()
        {
            @Override
            void startChat()
            {
                Ad ad = chatActivity.getAd();
                int sellerId = ChatService.sellerId(channelId);
                int buyerId = ChatService.buyerId(channelId);
                chatActivity.getChatService().startChannel(sellerId, ad, buyerId);
            }
        };
    }


    static ChatStarter join(final ChatActivity chatActivity, final ChatInfo chat)
    {
        return new ChatStarter()
        {
            @Override
            void startChat()
            {
                Ad ad = chatActivity.getAd();
                chatActivity.getChatService().joinChannel(ad, chat);
            }
        };
    }


    abstract void startChat();
}
