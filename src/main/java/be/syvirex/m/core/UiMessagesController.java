package be.syvirex.m.core;

import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;

import be.syvirex.m.R;
import be.syvirex.m.util.SnackbarUtils;

import nl.brisabex.android.MpApplication;

public class UiMessagesController {
    public UiMessagesController() {}

    /**
     * Display a Snackbar.
     * @param view to find root view
     * @param text message text
     * @param duration of the snackbar to display
     */
    public void showSnackbar(View view, @StringRes int text, int duration) {
        showSnackbar(view, new SnackbarInfo(text, duration));
    }

    /**
     * Display a Snackbar.
     * @param view to find root view
     * @param snackbarInfo info about the Snackbar to show
     */
    public void showSnackbar(View view, SnackbarInfo snackbarInfo) {
        Snackbar snackbar = Snackbar.make(view, snackbarInfo.text, snackbarInfo.duration);
        // The message text is always set to white, resolved against the view's theme, whatever the
        // Snackbar's default text colour is.
        final @ColorInt int white = ResourcesCompat.getColor(view.getResources(), R.color.white, view.getContext().getTheme());
        SnackbarUtils.setMessageTextColor(snackbar, white);

        // An actionText of -1 means the Snackbar has no action. Only a SnackbarInfo returned by
        // addAction has a real string resource here, so only that path adds an action button and
        // the brand-coloured action text.
        if (snackbarInfo.actionText != -1) {
            snackbar.setAction(view.getContext().getString(snackbarInfo.actionText), snackbarInfo.actionClickListener);
            final @ColorInt int resolvedBrandColor = ResourcesCompat.getColor(view.getResources(),
                    R.color.syvirex_brand,
                    view.getContext().getTheme());
            SnackbarUtils.setActionTextColor(snackbar, resolvedBrandColor);
        }
        snackbar.show();
    }

    /**
     * The common way to post a snackbar. Posts the {@link ShowSnackbarEvent} on the event bus.
     * @param text message text
     * @param duration of display
     */
    public void postSnackbar(@StringRes int text, int duration) {
        SnackbarInfo snackbarInfo = new SnackbarInfo(text, duration);
        // No view is needed here. The Snackbar appears only if a subscriber to ShowSnackbarEvent
        // on the bus passes it to showSnackbar.
        MpApplication.getEventBus().post(new ShowSnackbarEvent(snackbarInfo));
    }

    // -- nested classes -------------------------------------------------------------------------

    public static class SnackbarInfo {
        @StringRes
        public final int text;
        @StringRes
        public final int actionText;
        public final int duration;
        public final View.OnClickListener actionClickListener;

        /**
         * The constructors are private, so only UiMessagesController creates SnackbarInfo. Other
         * code can only receive one and call addAction on it. The -1 and null here are the "no
         * action" markers tested in showSnackbar.
         */
        private SnackbarInfo(@StringRes int text, int duration) {
            this(text, duration, -1, null);
        }

        private SnackbarInfo(@StringRes int text, int duration, @StringRes int actionText, View.OnClickListener actionClickListener) {
            this.text = text;
            this.actionText = actionText;
            this.duration = duration;
            this.actionClickListener = actionClickListener;
        }

        /**
         * Add the action
         * @param actionText label
         * @param actionClickListener action listener
         * @return a new instance of {@link SnackbarInfo} including the action
         */
        public SnackbarInfo addAction(@StringRes int actionText, View.OnClickListener actionClickListener) {
            // SnackbarInfo is immutable, so callers must use the returned copy. The instance
            // addAction is called on keeps having no action.
            return new SnackbarInfo(text, duration, actionText, actionClickListener);
        }
    }

    /**
     * Event for showing a Snackbar
     */
    public static class ShowSnackbarEvent {
        public final UiMessagesController.SnackbarInfo snackbarInfo;

        /**
         * The constructor is private, so events are created only by postSnackbar.
         */
        private ShowSnackbarEvent(SnackbarInfo snackbarInfo) {
            this.snackbarInfo = snackbarInfo;
        }
    }
}
