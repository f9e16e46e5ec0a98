/*
 * Converts amounts in cents to display or API strings, and converts raw values or typed text to
 * cents. Failed conversions give Integer.MIN_VALUE as an int, and negative cents give an empty
 * string. Display strings use a comma for decimals, and the euro format also uses a period for
 * grouping.
 */
package nl.brisabex.android.utils;

import be.syvirex.m.Logger;
import be.syvirex.m.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.PriceType;
import nl.brisabex.android.datamodel.ValuePairRaw;

/**
 * Utility class related to money manipulation.
 */
public class PriceUtils {
    public static final String EURO_SIGN = "€";

    /**
     * Sentinel returned by getPriceInCents; userInputToCents returns the same value through the
     * literal Integer.MIN_VALUE.
     */
    public static final int INVALID_PRICE = Integer.MIN_VALUE;

    /**
     * The quoted space puts a literal space after the sign; with the separators set below, 123456
     * cents formats as "€ 1.234,56", whatever the default locale.
     */
    private static final DecimalFormat EURO_STRING_FORMAT = new DecimalFormat(EURO_SIGN + "' '#,##0.00");

    static {
        final DecimalFormatSymbols decimalFormatSymbols = EURO_STRING_FORMAT.getDecimalFormatSymbols();

        decimalFormatSymbols.setDecimalSeparator(',');
        decimalFormatSymbols.setGroupingSeparator('.');

        EURO_STRING_FORMAT.setDecimalFormatSymbols(decimalFormatSymbols);
    }

    private PriceUtils() {
        // noop
    }

    public static int getPriceInCents(final ValuePairRaw priceRaw) {
        int priceInCents;

        try {
            // A null priceRaw throws NullPointerException and non-numeric text throws
            // NumberFormatException; both give INVALID_PRICE. For example, "1999" gives 1999,
            // while "19.99" gives INVALID_PRICE.
            priceInCents = Integer.parseInt(priceRaw.getRawValue());
        } catch (NullPointerException | NumberFormatException nfe) {
            priceInCents = PriceUtils.INVALID_PRICE;
        }

        return priceInCents;
    }

    public static String centsToEuroString(final long cents) {
        // Dividing by 100d keeps the fraction: 5 cents gives "€ 0,05", 0 gives "€ 0,00", and -1
        // gives "".
        return cents < 0 ? "" : EURO_STRING_FORMAT.format(cents / 100d);
    }

    public static String centsToString(final long cents) {
        String centsString;
        if (cents < 0) {
            centsString = "";
        } else {
            // A new formatter is built on each call, without grouping: 123456 gives "1234,56".
            final DecimalFormat decimalFormat = new DecimalFormat("0.00");
            decimalFormat.setGroupingUsed(false);

            final DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
            decimalFormatSymbols.setDecimalSeparator(',');

            decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
            centsString = decimalFormat.format(cents / 100d);
        }

        return centsString;
    }

    public static String centsToStringForApi(final long cents) {
        String centsString;
        if (cents < 0) {
            centsString = "";
        } else {
            final DecimalFormat decimalFormat = new DecimalFormat("0.00");
            decimalFormat.setGroupingUsed(false);

            final DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
            // This matches centsToString except for the period separator, so 1999 gives "19.99"
            // for the API.
            decimalFormatSymbols.setDecimalSeparator('.');

            decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
            centsString = decimalFormat.format(cents / 100d);
        }

        return centsString;
    }

    public static String getPriceString(final long priceValue, final PriceType priceType) {
        String result = "";

        // A FIXED price of 0 or less falls into the switch, which has no FIXED case, so the result
        // stays "". Any type not listed also gives "".
        if (priceType == PriceType.FIXED && priceValue > 0) {
            result = PriceUtils.centsToEuroString(priceValue);
        } else {
            switch (priceType) {
                case EXCHANGE:
                    result = MpApplication.appContext.getResources().getString(R.string.price_ruilen);
                    break;
                case FREE:
                    result = MpApplication.appContext.getResources().getString(R.string.price_gratis);
                    break;
                case ON_REQUEST:
                    result = MpApplication.appContext.getResources().getString(R.string.price_teab);
                    break;
                case SEE_DESCRIPTION:
                    result = "Zie omschrijving";
                    break;
                case FAST_BID:
                case FREE_BID:
                case MIN_BID:
                    result = "Bieden";
                    break;
                case RESERVED:
                    result = "Gereserveerd";
                    break;
                case NOTK:
                    result = "N.o.t.k.";
                    break;
                case NVT:
                    result = MpApplication.appContext.getResources().getString(R.string.price_nvt);
                    break;
            }
        }

        return result;
    }

    /**
     * Converts the current user input value to an amount in cents.
     *
     * @param userInput The current user input.
     * @return The current entered price converted into cents.
     */
    public static int userInputToCents(final String userInput) {
        // Stays Integer.MIN_VALUE (the same value as INVALID_PRICE) for null or empty input and
        // for each rejected branch below.
        int result = Integer.MIN_VALUE;

        if (userInput != null && userInput.length() != 0) {
            // while typing values could be invalid, catch the NumberFormatException and return Integer.MIN_VALUE
            double currentEnteredValue;

            // make sure a comma (format value) is converted to a period
            String currentEnteredText = userInput.replaceAll("\\,", ".");

            try {
                currentEnteredValue = Double.parseDouble(currentEnteredText);
            } catch (NumberFormatException nfe) {
                // show error log
                Logger.e("TWH", "Cannot convert '" + userInput + "' to integer", nfe);

                // set to a negative value so the tests to follow will all fail
                currentEnteredValue = -101;
            }

            // The empty branches keep the sentinel for negative input, for parse failures (-101)
            // and for amounts above Integer.MAX_VALUE cents.
            if (currentEnteredValue < 0) {
                // nothing to do
            } else if (Math.round(currentEnteredValue * 100) > Integer.MAX_VALUE) {
                // nothing to do
            } else {
                // Rounding rather than casting absorbs floating error: "19,99" becomes 19.99, and
                // 19.99 * 100 can land just below 1999, but it still rounds to 1999.
                result = (int) Math.round(currentEnteredValue * 100);
            }
        }

        return result;
    }
}
