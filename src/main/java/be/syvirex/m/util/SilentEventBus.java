/*
 * EventBus that turns a repeated register call into a log entry and an analytics event, ignores
 * unregister(null) and calls an optional callback after every post. getDefault lazily creates one
 * shared SilentEventBus.
 */
package be.syvirex.m.util;

import be.syvirex.m.Logger;

import de.greenrobot.event.EventBus;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.Nullable;

/**
 * EventBus that logs and sends to Google Analytics, instead of registering again, when an
 * already registered subscriber tries to register.
 */
public class SilentEventBus extends EventBus {

    private static EventBus defaultInstance;

    private @Nullable OnPostCallback onPostCallback;

    /**
     * This static method hides EventBus.getDefault rather than overriding it, so calling
     * EventBus.getDefault() still returns the library's own bus, a different instance.
     */
    public static EventBus getDefault() {
        if(defaultInstance == null) {
            defaultInstance = new SilentEventBus();
        }
        return defaultInstance;
    }

    @Override
    public void register(Object subscriber) {
        // An already registered subscriber is not registered again, so it never gets the same
        // event twice.
        if(isRegistered(subscriber)) {
            reportMultiRegisterAttempt(subscriber);
        } else {
            super.register(subscriber);
        }
    }

    @Override
    public void registerSticky(Object subscriber) {
        if(isRegistered(subscriber)) {
            reportMultiRegisterAttempt(subscriber);
        } else {
            super.registerSticky(subscriber);
        }
    }

    @Override
    public void post(Object event) {
        // The callback runs on the posting thread after the event has been handed to the bus, and
        // it is skipped while none is set.
        super.post(event);
        if(onPostCallback != null) {
            onPostCallback.onPost(event);
        }
    }

    @Override
    public void postSticky(Object event) {
        super.postSticky(event);
        if(onPostCallback != null) {
            onPostCallback.onPost(event);
        }
    }

    public void setOnPostCallback(@Nullable OnPostCallback onPostCallback) {
        this.onPostCallback = onPostCallback;
    }

    private void reportMultiRegisterAttempt(Object subscriber) {
        // The subscriber's simple class name identifies it in both the log line and the analytics
        // label.
        Logger.e(TAG, subscriber.getClass().getSimpleName() + " already registered, ignoring new register call", null);
        MpApplication.getGaTracker().sendEvent("other", "bus_multi_register_attempt", subscriber.getClass().getSimpleName(), null);
    }

    @Override
    public synchronized void unregister(@Nullable Object subscriber) {
        // A null subscriber is dropped here, so it never reaches the library's unregister.
        if (subscriber != null) {
            super.unregister(subscriber);
        }
    }

    public interface OnPostCallback {

        /**
         * Called from the post method of the event bus.
         */
        void onPost(Object event);
    }
}
