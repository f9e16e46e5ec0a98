/*
 * Checked exception for chat failures, built from a message, a cause, or both.
 */
package be.syvirex.m.services.chat;

public class ChatException extends Exception {

    public ChatException(String detailMessage) {
        super(detailMessage);
    }

    public ChatException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ChatException(Throwable e) {
        super(e);
    }
}
