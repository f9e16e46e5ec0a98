/*
 * Receives clicks on a chat with its ad, on an ad alone, or on a buyer's further chats.
 */
package be.syvirex.m.chat;

import be.syvirex.m.model.chat.ChatInfo;

import nl.brisabex.android.datamodel.Ad;

public interface OnChatClickListener {
    void onChatClick(Ad ad, ChatInfo chatInfo);

    void onAdClick(Ad ad);

    void onMoreChatsClick(int buyerId);
}
