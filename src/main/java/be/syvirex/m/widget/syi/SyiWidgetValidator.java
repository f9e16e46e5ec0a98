/*
 * Maps each widget, by its tag, to a rule that checks the matching field of the shared ad and
 * turns the result into display text. forWidget picks the rule: fixed tags for price, title,
 * description and their alternative-locale versions, an always-valid rule for pictures, and an
 * attribute check keyed by the tag for any other string tag. getState runs the check and replaces
 * an error with NOT_VISITED until the widget's tag is recorded as visited. getErrorMessage runs
 * the check again to choose a message resource. Because validate() is called afresh each time, the
 * verdict follows the ad's contents at call time.
 */
package be.syvirex.m.widget.syi;

import android.support.annotation.Nullable;

import be.syvirex.m.R;
import be.syvirex.m.model.SyiAd;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.MpDataModel;

/**
 * Represents a SyiWidget validator (implemented by subclasses)
 */
public abstract class SyiWidgetValidator {

    /**
     * Validate this widget. To be implemented by subclasses.
     */
    protected abstract SyiAd.Validation validate();

    /**
     * Reference to the backing widget
     */
    protected final SyiWidget widget;

    /**
     * Create new validator for the specified widget
     * @param widget the backing widget;
     */
    public SyiWidgetValidator(SyiWidget widget) {
        // The widget supplies the resources and title for error text, and the tag that getState
        // looks up in the visited set.
        this.widget = widget;
    }

    /**
     * Get the error message to display for this widget if the validation state is invalid
     */
    protected String getErrorMessage() {
        // Starting empty means any state without a case below, such as VALID or NOT_VISITED,
        // yields an empty message.
        String errorString = "";

        final SyiAd.Validation validationState = validate();
        switch (validationState) {
            // A missing value and an unspecified error share the "required" text, which is built
            // from the lower-cased title. A widget titled "Price" passes "price" into the format.
            case INVALID_MANDATORY_BUT_MISSING:
            case INVALID_OTHER:
                errorString = widget.getResources().getString(R.string.error_attribute_is_required, widget.getTitle().toLowerCase());
                break;

            case INVALID_PRICE_AMOUNT:
                errorString = widget.getResources().getString(R.string.error_invalid_price_amount);
                break;

            // An invalid minimum bid uses the same text resource as an invalid price.
            case INVALID_MIN_BID_AMOUNT:
                errorString = widget.getResources().getString(R.string.error_invalid_price_amount);
                break;

            case INVALID_MIN_BID_GREATER_THAN_PRICE:
                errorString = widget.getResources().getString(R.string.error_min_bid_must_be_greater_than_price);
                break;

            case INVALID_LONGER_THAN_ALLOWED:
                // Delegates to the overridable hook. Its default returns an empty string, so only
                // the title and description validators produce a length message.
                errorString = getLongerThanAllowedErrorMessage();
                break;

            case INVALID_MALFORMED_URL:
                errorString = widget.getResources().getString(R.string.error_malformed_url);
                break;

            case INVALID_MALFORMED_INTEGER:
                errorString = widget.getResources().getString(R.string.error_malformed_integer);
                break;

            case INVALID_OUT_OF_RANGE:
                errorString = widget.getResources().getString(R.string.error_out_of_range);
                break;
        }

        return errorString;
    }

    protected String getLongerThanAllowedErrorMessage() {
        return "";
    }

    public SyiAd.Validation getState() {
        // Get the analysis of the attribute is valid or not
        SyiAd.Validation result = validate();

        // If the attribute is invalid, check if the widget has been visited
        if (result.isError()) {
            // String.valueOf turns a missing tag into the text "null" instead of throwing, and
            // that key is then simply looked up as not visited.
            String widgetKey = String.valueOf(widget.getTag());
            boolean editedWidget = MpDataModel.getSyiSteps().isWidgetVisited(widgetKey);
            // An invalid field is reported as NOT_VISITED rather than as its specific error until
            // notifyVisited has stored the same tag text.
            if (editedWidget == false) {
                result = SyiAd.Validation.NOT_VISITED;
            }
        }

        // Return the state of the widget
        return result;
    }

    /**
     * Returns null for a null widget or for a tag that is not a String. Tags are matched by exact
     * string equality, and the first match wins.
     */
    @Nullable
    public static SyiWidgetValidator forWidget(@Nullable final SyiWidget widget) {
        // Check if a widget was specified
        if (widget == null) {
            return null;
        } else {
            final Object widgetId = widget.getTag();
            if (widgetId instanceof String) {
                // Create correct validator based on the widget identifier
                final SyiAd syiAd = MpDataModel.getSyiAd();

                // Validate the price
                if ("bedragplaats".equals(widgetId)) {
                    return new SyiWidgetValidator(widget) {
                        @Override
                        protected SyiAd.Validation validate() {
                            return syiAd.hasValidPrice();
                        }
                    };
                }

                // Validate the title
                if ("title".equals(widgetId)) {
                    return new SyiWidgetValidator(widget) {
                        @Override
                        protected SyiAd.Validation validate() {
                            return syiAd.hasValidTitle();
                        }

                        @Override
                        protected String getLongerThanAllowedErrorMessage() {
                            final String title = MpDataModel.getSyiAd().getTitle(MpApplication.getLocale());
                            // Shows the current length against the 60-character limit, so a
                            // 72-character title gives "72 / 60".
                            return title.length() + " / 60";
                        }
                    };
                }

                // Validate the description
                if ("description".equals(widgetId)) {
                    return new SyiWidgetValidator(widget) {
                        @Override
                        protected SyiAd.Validation validate() {
                            return syiAd.hasValidDescription();
                        }

                        @Override
                        protected String getLongerThanAllowedErrorMessage() {
                            final String description = MpDataModel.getSyiAd().getDescription(MpApplication.getLocale());
                            // Same pattern with a 5000-character limit: a 5012-character
                            // description gives "5012 / 5000".
                            return description.length() + " / 5000";
                        }
                    };
                }

                // Validate the alternative title
                if ("alt_title".equals(widgetId)) {
                    return new SyiWidgetValidator(widget) {
                        @Override
                        protected SyiAd.Validation validate() {
                            return syiAd.hasValidAlternativeTitle();
                        }

                        @Override
                        protected String getLongerThanAllowedErrorMessage() {
                            // Reads the title in the alternative locale, matching what
                            // hasValidAlternativeTitle checks.
                            final String title = MpDataModel.getSyiAd().getTitle(MpApplication.getAlternativeLocale());
                            return title.length() + " / 60";
                        }
                    };
                }

                // Validate the alternative description
                if ("alt_description".equals(widgetId)) {
                    return new SyiWidgetValidator(widget) {
                        @Override
                        protected SyiAd.Validation validate() {
                            return syiAd.hasValidAlternativeDescription();
                        }

                        @Override
                        protected String getLongerThanAllowedErrorMessage() {
                            final String description = MpDataModel.getSyiAd().getDescription(MpApplication.getAlternativeLocale());
                            return description.length() + " / 5000";
                        }
                    };
                }

                // Pictures widget is always valid
                if ("pictures_widget".equals(widgetId)) {
                    return new SyiWidgetValidator(widget) {
                        @Override
                        protected SyiAd.Validation validate() {
                            return SyiAd.Validation.VALID;
                        }
                    };
                }

                // Any other string tag is treated as an attribute key, so a widget's tag must
                // equal the attribute name the ad validates.
                return new SyiWidgetValidator(widget) {
                    @Override
                    protected SyiAd.Validation validate() {
                        return syiAd.hasValidAttribute((String) widgetId);
                    }
                };
            }
        }

        // Reached only when the widget has a tag that is not a String.
        return null;
    }
}
