/*
 * User-channel message for read confirmations, built like its parent except that hasPushData is
 * set to false after the parent constructor runs.
 */
package be.syvirex.m.chat.model;

import be.syvirex.m.model.chat.UserChannelMessage;

public class ReadConfirmationMessage extends UserChannelMessage {
    public ReadConfirmationMessage(UserChannelPayload payload,
                                   String conversationMessageId) {
        super(payload, conversationMessageId);

        hasPushData = false;
    }
}
