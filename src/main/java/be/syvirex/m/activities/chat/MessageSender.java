/*
 * Packages one pending send as an object. text publishes a single text message and wraps it in a
 * one-element list; images publishes the given images and returns the service's list. Both may
 * throw ChatException.
 */
package be.syvirex.m.activities.chat;

import be.syvirex.m.chat.model.Message;
import be.syvirex.m.services.chat.ChatException;
import be.syvirex.m.services.chat.ChatService;

import java.util.Collections;
import java.util.List;

abstract class MessageSender
{
    /**
     * The private constructor limits instances to the two factories.
     */
    private MessageSender()
    {
    }


    static MessageSender text(final String text)
    {
        return new MessageSender()
        {
            @Override
            List<Message> send(ChatService chatService, String channelId, String adTitle, String adId) throws ChatException
            {
                // The service takes adId before adTitle, the reverse of send's parameter order.
                Message message = chatService.publishTextMessageWhenSubscribed(channelId, text, adId, adTitle);

                return Collections.singletonList(message);
            }
        };
    }


    static MessageSender images(final List<String> images)
    {
        return new MessageSender()
        {
            @Override
            List<Message> send(ChatService chatService, String channelId, String adTitle, String adId) throws ChatException
            {
                return chatService.publishImageMessageWhenSubscribed(channelId, images, adId, adTitle);
            }
        };
    }


    abstract List<Message> send(ChatService chatService, String channelId, String adTitle, String adId) throws ChatException;
}
