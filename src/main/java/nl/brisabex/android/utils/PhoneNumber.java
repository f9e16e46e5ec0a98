/*
 * Decides whether a raw phone number string is usable and wraps it if so. parse accepts non-empty
 * text that matches the Dutch, international or information pattern and does not match the 090[69]
 * prefix pattern; otherwise it returns null. The wrapped text is kept as given, and toString
 * returns it unchanged.
 */
package nl.brisabex.android.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class PhoneNumber {
    /**
     * Matches 0, then 8 or 9, then 0, then 5 to 17 more digits, so "08001234" (8 characters) is
     * the shortest match.
     */
    private static final Pattern INFORMATION_NUMBER = Pattern.compile("^0[89]0[0-9]{5}[0-9]{0,12}$");
    private static final Pattern INTERNATIONAL_DUTCH_NUMBER = Pattern.compile("^\\+31[0-9]{9}[0-9]{0,8}$");
    private static final Pattern DUTCH_NUMBER = Pattern.compile("^0[0-9]{9}[0-9]{0,10}$");
    /**
     * Only the first four characters are checked, so any text starting with 0906 or 0909 matches,
     * whatever follows.
     */
    private static final Pattern SEX_CHAT_NUMBER = Pattern.compile("^090[69].*");
    /**
     * The lookahead leaves +31 numbers to INTERNATIONAL_DUTCH_NUMBER; any other + number needs 8
     * to 19 digits.
     */
    private static final Pattern INTERNATIONAL_NUMBER = Pattern.compile("^\\+(?!31)[0-9]{8}[0-9]{0,11}$");

    private final String phoneNumber;

    private PhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public static PhoneNumber parse(String phoneNumber) {
        PhoneNumber parsedPhoneNumber = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            // The prefix check runs after validity, so "09061234" passes INFORMATION_NUMBER but
            // parse still returns null.
            if (!isNotAValidNumber(phoneNumber) && !isSexChatNumber(phoneNumber)) {
                parsedPhoneNumber = new PhoneNumber(phoneNumber);
            }
        }

        return parsedPhoneNumber;
    }

    private static boolean isNotAValidNumber(String phoneNumber) {
        return !isDutchPhoneNumber(phoneNumber) && !isInternationalNumber(phoneNumber) && !isInformationNumber(phoneNumber);
    }

    private static boolean isInternationalNumber(String phoneNumber) {
        return INTERNATIONAL_NUMBER.matcher(phoneNumber).matches();
    }

    private static boolean isSexChatNumber(String phoneNumber) {
        return SEX_CHAT_NUMBER.matcher(phoneNumber).matches();
    }

    private static boolean isInformationNumber(String phoneNumber) {
        return INFORMATION_NUMBER.matcher(phoneNumber).matches();
    }

    public static boolean isDutchPhoneNumber(String phoneNumber) {
        return INTERNATIONAL_DUTCH_NUMBER.matcher(phoneNumber).matches() || DUTCH_NUMBER.matcher(phoneNumber).matches();
    }

    @Override
    public String toString() {
        return this.phoneNumber;
    }
}
