package be.syvirex.m.util;

import java.util.Calendar;
import java.util.Date;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.Nullable;

public class DateTimeUtils {

    private static final int NOTIFICATION_HOUR_LOWER_BOUND = 10;
    private static final int NOTIFICATION_HOUR_UPPER_BOUND = 22;

    public static final int DAY_IN_SECONDS = 24 * 60 * 60;

    /**
     * Both bounds are exclusive. The clock is read twice, so the two checks may see slightly
     * different times.
     */
    public static boolean timeIsBetween(long startTimeInMillis, long endTimeInMillis) {
        return currentTimeMillis() > startTimeInMillis &&
                currentTimeMillis() < endTimeInMillis;
    }

    public static boolean timeIsInFuture(@Nullable Date date) {
        return date != null && timeIsInFuture(date.getTime());
    }

    public static boolean timeIsInFuture(long timeInMillis) {
        // Only more than 1000 ms ahead counts as future. A null Date is never in the future.
        return (timeInMillis - currentTimeMillis()) > 1000;
    }

    /**
     * Wrapper around MpApplication.currentTimeMillis.
     *
     * @return epoch time in milliseconds
     */
    private static long currentTimeMillis() {
        return MpApplication.currentTimeMillis();
    }

    /**
     * Calculate the time difference between now() and the upcoming notification. The upcoming
     * notification is at least one day after now() and is moved forward hour by hour until it
     * falls within the allowed notification hours.
     *
     * @param currentTimeMillis most cases the 'now()' time in millis
     * @return time difference in millis between now and the upcoming notification
     */
    public static long getMillisUntilNextNotification(long currentTimeMillis) {
        // Start exactly one day ahead, then add whole hours until the local hour is in [10, 22).
        // Example: at 23:15 the day-ahead time is invalid, and eleven steps reach 10:15, giving 35
        // h.
        long result = 24L * 60 * 60 * 1000;

        while (!validTimeForNotification(currentTimeMillis + result)) {
            result += 60L * 60 * 1000;
        }

        return result;
    }

    private static boolean validTimeForNotification(long timeInMillis) {
        // Uses the device's default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);

        return  calendar.get(Calendar.HOUR_OF_DAY) >= NOTIFICATION_HOUR_LOWER_BOUND &&
                calendar.get(Calendar.HOUR_OF_DAY) < NOTIFICATION_HOUR_UPPER_BOUND;
    }
}
