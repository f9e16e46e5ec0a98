/*
 * Supplies the ARCHIVED_CHATS request type to the shared chat controller, which loads and manages
 * the chats through the given ChatService.
 */
package be.syvirex.m.controllers.chat;

import be.syvirex.m.network.requests.chat.GetChatsRequest;
import be.syvirex.m.services.chat.BaseChatsController;
import be.syvirex.m.services.chat.ChatService;

/**
 * Archived chats controller.
 */
public class ArchivedChatsController extends BaseChatsController {

    public ArchivedChatsController(ChatService chatService) {
        super(chatService);
    }

    @Override
    public GetChatsRequest.Type getRequestType() {
        return GetChatsRequest.Type.ARCHIVED_CHATS;
    }
}
