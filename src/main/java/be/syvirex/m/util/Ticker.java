/*
 * Process-wide singleton that runs a java.util.Timer firing every second while at least one
 * listener is registered. Every tick notifies each listener on the main thread. A listener with an
 * off time is also notified once when that time has passed. registerListener, unregisterListener
 * and unregisterAllListeners each end in check(), which starts the timer when the set is non-empty
 * and stops it when the set is empty. Entries compare by listener alone, so one listener holds at
 * most one entry.
 */
package be.syvirex.m.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.NotNull;

// Notifies registered listeners every second, and once when their off time has passed.
// The timer only runs while there are listeners.
public class Ticker {

    /**
     * Marks an entry that never goes off; Long.MIN_VALUE cannot collide with a real timestamp.
     */
    private static final long NO_OFF_TIME = Long.MIN_VALUE;

    private static final Ticker INSTANCE = new Ticker();

    /**
     * Non-null exactly while ticking; it is only created or cleared inside the synchronized start
     * and stop methods.
     */
    private Timer timer;

    /**
     * A copy-on-write set lets the timer thread iterate while other threads add or remove entries.
     */
    private Set<TickListenerEntry> listeners = new CopyOnWriteArraySet<TickListenerEntry>();

    private Notifier notifier = new Notifier();

    private Ticker() {
        // no need to construct
    }

    public static Ticker instance() {
        return INSTANCE;
    }

    public void registerListener(TickListener listener) {
        registerListener(listener, NO_OFF_TIME);
    }

    public void registerListener(TickListener listener, long offTime) {
        // Since equality ignores offTime, registering a listener that is already present keeps the
        // old entry and its old off time; Set.add does not replace it.
        listeners.add(new TickListenerEntry(listener, offTime));
        check();
    }

    public void unregisterListener(TickListener listener) {
        // The off time 0 is a placeholder; removal only matches on the listener.
        listeners.remove(new TickListenerEntry(listener, 0L));
        check();
    }

    public void unregisterAllListeners() {
        listeners.clear();
        check();
    }

    private void check() {
        if (listeners.isEmpty()) {
            stopTicking();
        } else {
            startTicking();
        }
    }

    private synchronized void startTicking() {
        if (!ticking()) {
            timer = new Timer();
            // The first tick comes 1000 ms after start, then every 1000 ms at a fixed rate.
            timer.scheduleAtFixedRate(new Tick(), 1000L, 1000L);
        }
    }

    private synchronized void stopTicking() {
        if (ticking()) {
            timer.cancel();
            // A cancelled Timer cannot be scheduled again, so the field is cleared and
            // startTicking builds a new one.
            timer = null;
        }
    }

    private boolean ticking() {
        return timer != null;
    }

    private static class TickListenerEntry {
        final long offTime;
        @NotNull final TickListener listener;
        /**
         * Set on the timer thread so that an entry fires its off notification only once.
         */
        volatile boolean wentOff;

        private TickListenerEntry(@NotNull TickListener listener, long offTime) {
            this.listener = listener;
            this.offTime = offTime;
            this.wentOff = false;
        }

        @Override public boolean equals(Object o) {
            return (!(o instanceof TickListenerEntry)) ? false : this.listener.equals(((TickListenerEntry)o).listener);
        }

        @Override public int hashCode() {
            return listener.hashCode();
        }
    }

    private class Tick extends TimerTask {
        @Override public void run() {
            for (TickListenerEntry listener : listeners) {
                notifier.notifySecondsTick(listener.listener);
                // An entry registered with an off time already in the past gets a tick and an off
                // notification on its first tick, about one second after registration.
                if (listener.offTime != NO_OFF_TIME && !listener.wentOff) {
                    // (listener.offtime is in the past)
                    if (!DateTimeUtils.timeIsInFuture(listener.offTime)) {
                        notifier.notifyTimerOff(listener.listener);
                        listener.wentOff = true;
                    }
                }
            }
        }
    }

    /**
     * Wraps the listener notifications so that they'll occur
     * on the main thread instead the one started by the TimerTask;
     * otherwise we will not be able to update the UI from the listener.
     */
    private static class Notifier {

        private final Handler handler;

        Notifier() {
            // Bound to the main looper, so every notification runs on the main thread, in the
            // order posted.
            handler = new Handler(Looper.getMainLooper());
        }

        void notifySecondsTick(final TickListener listener) {
            handler.post(new Runnable() {
                @Override public void run() {
                    listener.onSecondsTick();
                }
            });
        }

        void notifyTimerOff(final TickListener listener) {
            handler.post(new Runnable() {
                @Override public void run() {
                    listener.onTimerOff();
                }
            });
        }
    }

    public static interface TickListener {
        void onSecondsTick();
        void onTimerOff();
    }
}
