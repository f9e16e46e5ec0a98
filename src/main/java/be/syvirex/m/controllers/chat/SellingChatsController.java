/*
 * Supplies the SELLING_CHATS request type to the shared chat controller. A forced refresh that
 * arrives while a load is still in progress is logged to Crashlytics as a non-fatal exception, and
 * then the refresh goes ahead anyway.
 */
package be.syvirex.m.controllers.chat;

import be.syvirex.m.controllers.MultipageItemsController2;
import be.syvirex.m.network.requests.chat.GetChatsRequest;
import be.syvirex.m.services.chat.BaseChatsController;
import be.syvirex.m.services.chat.ChatService;

import nl.brisabex.android.MpApplication;

public class SellingChatsController extends BaseChatsController {


    public SellingChatsController(ChatService chatService) {
        super(chatService);
    }

    @Override
    public void forceRefresh() {
        if(getState()== MultipageItemsController2.State.LOADING) {
            MpApplication.getCrashlytics().logException(new IllegalStateException("Chats are requested too often"));
        }
        super.forceRefresh();
    }

    @Override
    public GetChatsRequest.Type getRequestType() {
        return GetChatsRequest.Type.SELLING_CHATS;
    }
}
