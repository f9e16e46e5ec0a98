package be.syvirex.m.fragments.inbox;

import android.support.annotation.NonNull;

import be.syvirex.m.R;
import be.syvirex.m.services.chat.BaseChatsController;
import be.syvirex.m.services.chat.ChatService;

/**
 * Lists selling chats from the service's selling-chats controller and uses its own empty-state
 * message.
 */
public class SellingChatsFragment extends BaseInboxFragment {

    @Override
    protected BaseChatsController getChatsController(@NonNull ChatService chatService) {
        return chatService.getSellingChatsController();
    }

    @Override
    protected int getUserFriendlyEmptyMessage() {
        return R.string.selling_chats_empty_message;
    }
}
