/*
 * Inbox list of buying chats. It picks the chat service's buying-chats controller for the shared
 * inbox fragment and names the message shown when that list is empty.
 */
package be.syvirex.m.fragments.inbox;

import android.support.annotation.NonNull;

import be.syvirex.m.R;
import be.syvirex.m.services.chat.BaseChatsController;
import be.syvirex.m.services.chat.ChatService;

public class BuyingChatsFragment extends BaseInboxFragment {

    @Override
    protected BaseChatsController getChatsController(@NonNull ChatService chatService) {
        return chatService.getBuyingChatsController();
    }

    @Override
    protected int getUserFriendlyEmptyMessage() {
        return R.string.buying_chats_empty_message;
    }
}
