/*
 * Inbox list of archived chats. It selects the chat service's archived-chats controller for the
 * shared inbox fragment to display and names the message shown when that list is empty.
 */
package be.syvirex.m.fragments.inbox;

import android.support.annotation.NonNull;

import be.syvirex.m.R;
import be.syvirex.m.services.chat.BaseChatsController;
import be.syvirex.m.services.chat.ChatService;

public class ArchivedChatsFragment extends BaseInboxFragment {

    @Override
    protected BaseChatsController getChatsController(@NonNull ChatService chatService) {
        return chatService.getArchivedChatsController();
    }

    @Override
    protected int getUserFriendlyEmptyMessage() {
        return R.string.archived_chats_empty_message;
    }

}
