package nl.brisabex.android.utils;

import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.util.ListenableUrlSpan;
import be.syvirex.m.util.UrlUtils;

import org.jetbrains.annotations.NotNull;

/**
 * an helper function for style of text
 */
public class MpUiTextUtils {

    /**
     * Catches web url links and adds hyperlinks to a textview
     *
     * @param text textview with text to parse
     */
    public static void addLinks(TextView text) {
        Linkify.addLinks(text, UrlUtils.WEB_URLS, null);
    }

    /**
     * <p/>Pass an OnUrlClickListener to know when a link has been clicked.</p>
     * Catches web url links and adds hyperlinks to a textview
     *
     * @param textView textview with text to parse
     * @param listener listens for clicks on URLs
     */
    public static void addLinks(TextView textView, ListenableUrlSpan.OnUrlClickListener listener) {

        addLinks(textView);

        final int SPANNABLE_TYPE = Spannable.SPAN_INCLUSIVE_INCLUSIVE;

        CharSequence text = textView.getText();
        // If the text is not Spannable, there are no URL spans to replace.
        if (!(text instanceof Spannable)) return;

        Spannable spannable = (Spannable) text;
        URLSpan[] spans = spannable.getSpans(0, text.length(), URLSpan.class);
        if (spans.length == 0) return;

        // Each URLSpan is replaced by a ListenableUrlSpan over the same range, so clicks reach the
        // listener.
        for (URLSpan urlSpan : spans) {
            int start = spannable.getSpanStart(urlSpan);
            int end = spannable.getSpanEnd(urlSpan);
            spannable.removeSpan(urlSpan);
            ListenableUrlSpan listenableUrlSpan = new ListenableUrlSpan(urlSpan, listener);
            spannable.setSpan(listenableUrlSpan, start, end, SPANNABLE_TYPE);
        }

        // set the text that contains the listener
        textView.setText(text);

    }

    /**
     * Underline a piece of text
     *
     * @param text text to underline
     * @return underlined string
     */
    public static
    @NotNull
    SpannableString underlineText(String text) {
        final SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        return spannableString;
    }

    /**
     * Returns null for null input and the whole string when it is not longer than n. n must not be
     * negative. Example: "abcdef" with n = 3 gives "abc".
     */
    public static String firstNChars(@Nullable String aString, int n) {
        if (aString == null) {
            return null;
        }
        if (aString.length() > n) {
            return aString.substring(0, n);
        } else {
            return aString;
        }
    }


    /**
     * aSubString must occur in aCompleteString, or setSpan gets index -1. Only the first
     * occurrence is colored, and aColorId is used as a packed color value, which is what
     * ForegroundColorSpan takes.
     */
    public static void setSubTextToColor(
            @NotNull TextView aTextView,
            @NotNull String aCompleteString,
            @NotNull String aSubString,
            int aColorId
    ) {
        // BufferType.SPANNABLE makes the cast of getText() below valid.
        aTextView.setText(aCompleteString, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) aTextView.getText();

        // Get the matched string its start position.
        int start = aCompleteString.indexOf(aSubString);
        // Set the color of the matched string to the color you want.
        spannable.setSpan(
                new ForegroundColorSpan(aColorId),
                start,
                start + aSubString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
    }


    /**
     * Makes all case-insensitive occurrences of a substring within a string bold.
     *
     * @param mainString        text to search in
     * @param searchSubString   substring to make bold
     * @return spannable with the occurrences in bold
     */
    public static Spannable boldAllSubStrings(String mainString, String searchSubString) {

        // Matching is done on lowercased copies, while the spans are applied to the original text.
        String loweredMainString = mainString.toLowerCase();
        String loweredSearchSubString = searchSubString.toLowerCase();

        Spannable spannable = new SpannableString(mainString);


        // - find all instances of the search term in the main string
        // - using the found indexes, apply the StyleSpan (bold)
        int firstOFSubstringIndex = loweredMainString.indexOf(loweredSearchSubString);
        int startIndexToSearch = 0;
        // The search resumes one character after each match, so overlapping matches are all
        // bolded. With an empty search string every index matches, and the length check ends the
        // loop.
        while (firstOFSubstringIndex >= 0 && startIndexToSearch < loweredMainString.length()) {

            // make the found substring bold
            spannable.setSpan(new StyleSpan(Typeface.BOLD), firstOFSubstringIndex, firstOFSubstringIndex + searchSubString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            // setup index to search next occurrence
            startIndexToSearch = firstOFSubstringIndex + 1;

            // search next occurrence
            firstOFSubstringIndex = loweredMainString.indexOf(loweredSearchSubString, startIndexToSearch);
        }

        return spannable;
    }


    public static void appendUserRatingStart(TextView textView, int rating) {
        // Integer.MAX_VALUE means no rating and removes the compound drawables.
        if (rating == Integer.MAX_VALUE) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            // find rating level drawable
            Drawable drawable = textView.getResources().getDrawable(R.drawable.ic_rating_star);
            // The drawable level selects the star image for the given rating.
            drawable.setLevel(rating);

            // add drawable to right side of text view
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
    }

    public static boolean isEmpty(@Nullable CharSequence str) {
        return (str == null || str.length() == 0);
    }

    public static void typeText(final EditText textView, final String text) {
        new Typer(textView, text).type();
    }

    /**
     * Types text into an EditText one more character per animation step, at 10 ms per character.
     * Example: 50 characters take 500 ms.
     */
    private static class Typer {
        private final String text;
        private final EditText editText;
        private final long ONE_CHAR_DELAY_MS = 10;

        Typer(final EditText textView, final String text) {
            this.text = text;
            editText = textView;
        }

        /**
         * Called by ObjectAnimator by reflection through the "endIndex" property name. It must
         * stay public and keep this name.
         */
        public void setEndIndex(int i) {
            String subText = text.substring(0, i);
            editText.setText(subText);
            // Keeps the cursor at the end of the text typed so far.
            editText.setSelection(i);
        }

        void type() {
            final String property = "endIndex";
            // Animates from 1 to the full length; text must not be empty.
            ObjectAnimator animation = ObjectAnimator.ofInt(this, property, 1, text.length());
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(text.length() * ONE_CHAR_DELAY_MS);
            animation.start();
        }
    }

    /**
     * Bolds every case-insensitive occurrence but makes only the last exact-case occurrence
     * clickable. subString must occur in string with the same case, or setSpan gets index -1.
     */
    public static void setTextWithClickableSubstring(final TextView view, String string, String subString, @NotNull final View.OnClickListener clickListener) {
        Spannable str = boldAllSubStrings(string, subString);

        // find the index of the subString
        int indexOfSubstringWithTime = string.lastIndexOf(subString);

        // register click listener on that substring
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                clickListener.onClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The default span drawing colors and underlines the link.
                super.updateDrawState(ds);
            }
        };
        str.setSpan(clickableSpan, indexOfSubstringWithTime, indexOfSubstringWithTime + subString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is needed for the ClickableSpan to receive clicks.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(str);
    }

}
