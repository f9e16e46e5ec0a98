/*
 * Formats dates and times with fixed patterns in the application's locale and time zone. It also
 * builds "today"/"yesterday" labels and auction countdown strings from localized resources. The
 * four formatters are created once and shared by every call.
 */
package nl.brisabex.android.utils;

import be.syvirex.m.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import nl.brisabex.android.MpApplication;

/**
 * Contains helper methods for date formatting
 */
public class DateFormatter {
    public final static long ONE_DAY_IN_MSEC = 24 * 60 * 60 * 1000;
    private final static int SECONDS_IN_DAY = 86400;
    private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("dd/MM/yyyy", MpApplication.getLocale());
    private static final DateFormat DATE_TIME_FORMATTER = new SimpleDateFormat("dd/MM/yyyy HH:mm", MpApplication.getLocale());
    private static final DateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm", MpApplication.getLocale());
    private static final DateFormat NO_DAY_OF_MONTH_FORMATTER = new SimpleDateFormat("MM/yyyy", MpApplication.getLocale());

    static {
        // Each pattern formats in the application's time zone instead of the device default.
        DATE_FORMATTER.setTimeZone(MpApplication.getTimeZone());
        TIME_FORMATTER.setTimeZone(MpApplication.getTimeZone());
        DATE_TIME_FORMATTER.setTimeZone(MpApplication.getTimeZone());
        NO_DAY_OF_MONTH_FORMATTER.setTimeZone(MpApplication.getTimeZone());

    }

    private DateFormatter() {}

    public static String getDateRelativeToToday(Date date) {
        String relativeTimeString;

        if (date == null) {
            relativeTimeString = "";
        } else {
            Calendar todayCalendar = Calendar.getInstance();
            todayCalendar.setTimeZone(MpApplication.getTimeZone());
            todayCalendar.set(Calendar.MILLISECOND, 0);
            todayCalendar.set(Calendar.SECOND, 0);
            todayCalendar.set(Calendar.MINUTE, 0);
            todayCalendar.set(Calendar.HOUR_OF_DAY, 0);

            // The difference is measured from midnight today in the app's time zone. Any time from
            // midnight on, including future times, is labelled today. Anything in the 24 hours
            // before midnight is labelled yesterday: 23:00 the day before gives a difference of
            // one hour. Older dates get the dd/MM/yyyy form.
            long timeDiff = todayCalendar.getTimeInMillis() - date.getTime();

            if (timeDiff <= 0) {
                relativeTimeString = MpApplication.getAppContext().getString(R.string.today);
            } else if (timeDiff < ONE_DAY_IN_MSEC) {
                relativeTimeString = MpApplication.getAppContext().getString(R.string.yesterday);
            } else {
                relativeTimeString = getFormattedDate(date);
            }

        }
        return relativeTimeString;
    }

    public static String getFormattedDateWithoutDayOfMonth(Date timeToCompare) {
        return NO_DAY_OF_MONTH_FORMATTER.format(timeToCompare);
    }

    public static String getFormattedDate(Date timeToCompare) {
        return DATE_FORMATTER.format(timeToCompare);
    }

    public static String getFormattedDateTime(Date dateTime) {
        return DATE_TIME_FORMATTER.format(dateTime);
    }

    public static String getFormattedTime(Date dateTime) {
        return TIME_FORMATTER.format(dateTime);
    }

    public static String getAuctionEndCountDownTime(long currentTimeInMilliseconds, long endTimeInMilliseconds) {
        // End times in the past are clamped to zero, so the countdown never goes negative.
        long timeDifferenceInMilliseconds = Math.max((endTimeInMilliseconds - currentTimeInMilliseconds), 0);

        // Splits the difference into whole days plus the remaining hours, minutes and seconds,
        // passed to the format string in that order: 90061000 ms gives 1 day, 1 hour, 1 minute and
        // 1 second.
        long second = (timeDifferenceInMilliseconds / 1000) % 60;
        long minute = (timeDifferenceInMilliseconds / (1000 * 60)) % 60;
        long hour = (timeDifferenceInMilliseconds / (1000 * 60 * 60)) % 24;
        long day = (timeDifferenceInMilliseconds / (1000 * 60 * 60 * 24));

        String formatString = MpApplication.getAppContext().getString(R.string.auction_countdown_format);

        return String.format(formatString, day, hour, minute, second);
    }
}
