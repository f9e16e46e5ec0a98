/*
 * Supplies the BUYING_CHATS request type to the shared chat controller, which loads and manages
 * the chats through the given ChatService.
 */
package be.syvirex.m.controllers.chat;

import be.syvirex.m.network.requests.chat.GetChatsRequest;
import be.syvirex.m.services.chat.BaseChatsController;
import be.syvirex.m.services.chat.ChatService;

/**
 * A controller for buying chats.
 */
public class BuyingChatsController extends BaseChatsController  {

    public BuyingChatsController(ChatService chatService) {
        super(chatService);
    }

    @Override
    public GetChatsRequest.Type getRequestType() {
        return GetChatsRequest.Type.BUYING_CHATS;
    }
}
