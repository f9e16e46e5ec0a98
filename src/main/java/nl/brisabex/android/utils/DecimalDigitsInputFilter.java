package nl.brisabex.android.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Lets through only edits that leave an amount of digits with at most one decimal separator
 * and at most digitsAfterSeparator digits after it. Both ',' and '.' are accepted as separator,
 * as PriceUtils.userInputToCents parses both.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final Pattern pattern;

    public DecimalDigitsInputFilter(int digitsAfterSeparator) {
        pattern = Pattern.compile("[0-9]*([.,][0-9]{0," + digitsAfterSeparator + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());

        // null keeps the edit as typed, "" drops it
        return pattern.matcher(result).matches() ? null : "";
    }
}
