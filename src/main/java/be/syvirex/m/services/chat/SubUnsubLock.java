/*
 * Non-blocking single-holder flag: acquire succeeds only while the flag is unheld and returns
 * false instead of waiting, and release frees it unconditionally.
 */
package be.syvirex.m.services.chat;

class SubUnsubLock {
    private boolean acquired;

    boolean acquire() {
        if (acquired) {
            return false;
        }

        acquired = true;
        return true;
    }

    void release() {
        acquired = false;
    }
}
