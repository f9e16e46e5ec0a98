/*
 * Edits an ad's price setup: a radio group of price types built from the property's possible
 * values, a price field, a switch to allow bids and a minimum bid field. Selecting a price type
 * enables the price field only for the fixed type and enables the bids switch only for types in
 * PRICE_TYPES_WITH_ENABLED_BIDDING; the minimum bid field is on only when that switch is both
 * enabled and checked. Every user change calls notifyVisited and is forwarded to
 * OnPriceChangedListener. setupWith must run after inflation, and the listener should be set
 * before it so the initial state changes reach the owner.
 */
package be.syvirex.m.widget.syi;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.api.model.JsonProperty;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.widget.PriceWidget;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.ArcNode;
import nl.brisabex.android.datamodel.ValuePair;

public class SyiPriceWidget extends SyiWidget<Object> implements PriceWidget.OnPriceChangedListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Price type value that unlocks the price field; its generated radio button is hidden and the
     * separate fixedPriceTypeView stands in for it.
     */
    public static final String PRICE_TYPE_VALUE_FIXED = "fixed";
    /**
     * Price types for which the bids switch is enabled; any other type disables both the switch
     * and the minimum bid field.
     */
    private static final Set<String> PRICE_TYPES_WITH_ENABLED_BIDDING = new HashSet<>();
    /**
     * Ids compared with the ad's three arc nodes; all three must be in this list for the ticket
     * disclaimer to show.
     */
    private static final List<String> TICKET_ARC_IDS = Arrays.asList(
            "muziek",
            "muz-overig",
            "muz-overig-concertkaartjes",
            "vrijetijd",
            "v-kaarten",
            "v-kaarten-concerten");

    static {
        PRICE_TYPES_WITH_ENABLED_BIDDING.add(PRICE_TYPE_VALUE_FIXED);
        PRICE_TYPES_WITH_ENABLED_BIDDING.add("ruilen");
        PRICE_TYPES_WITH_ENABLED_BIDDING.add("teab");
        PRICE_TYPES_WITH_ENABLED_BIDDING.add("nvt");
    }

    private RadioGroup priceTypesView;
    private RadioButton fixedPriceTypeView;

    private PriceWidget priceWidget;
    private PriceWidget minimumBidWidget;
    private CompoundButton allowBidsSwitch;
    private TextView ticketPriceDisclaimerView;
    /**
     * Maps each generated radio button id back to its price type so the group handler can find the
     * value from checkedId; rebuilt on every fillPriceTypes.
     */
    private SparseArray<ValuePair> priceTypesByViewId = new SparseArray<>();
    /**
     * Kept so buttons created by a later fillPriceTypes are disabled too.
     */
    private boolean priceTypesEnabled = true;
    private OnPriceChangedListener listener;

    PriceWidget.OnPriceChangedListener minimumBidChangedListener = new PriceWidget.OnPriceChangedListener() {

        @Override
        public void onPriceChanged(int priceInCents) {

            notifyVisited();
            if (listener != null) {
                listener.onMinimumBidAmountChanged(priceInCents);
            }
            // Select-all on focus starts on, set in onFinishInflate, and is switched off after the
            // first non-zero amount; nothing turns it back on.
            if (priceInCents != 0) {
                minimumBidWidget.setSelectAllOnFocus(false);
            }

        }
    };

    public SyiPriceWidget(Context context) {
        super(context);
        init();
    }

    public SyiPriceWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SyiPriceWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SyiPriceWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.widget_syi_price, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        priceTypesView = (RadioGroup) findViewById(R.id.price_types);
        fixedPriceTypeView = (RadioButton) findViewById(R.id.fixed_price_type);

        priceWidget = (PriceWidget) findViewById(R.id.price_widget);
        minimumBidWidget = (PriceWidget) findViewById(R.id.minimum_bid_widget);
        allowBidsSwitch = (CompoundButton) findViewById(R.id.allow_bids_switch);
        ticketPriceDisclaimerView = (TextView) findViewById(R.id.ticket_price_disclaimer);

        minimumBidWidget.setTitle(R.string.minimum_bid);
        minimumBidWidget.setListener(minimumBidChangedListener);
        minimumBidWidget.setSelectAllOnFocus(true);
        priceWidget.setListener(this);
        priceTypesView.setOnCheckedChangeListener(this);

        // Two-way link with the hidden fixed button in the group: checking this button selects the
        // fixed type there, and the group handler sets this button's checked state to match.
        // RadioGroup.check on the already checked id does nothing, so the two updates do not loop.
        fixedPriceTypeView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    priceTypesView.check(priceTypeViewId(PRICE_TYPE_VALUE_FIXED));
                }
            }
        });

        allowBidsSwitch.setOnCheckedChangeListener(this);
    }

    public void setupWith(JsonProperty property, SyiAd ad) {
        titleView.setText(property.title);
        requiredView.setVisibility(property.required ? View.VISIBLE : View.GONE);

        // Rebuilds the type buttons and checks the one whose value equals the ad's current price
        // type.
        fillPriceTypes(ad, property.constraints.possible_values);
        showPriceDisclaimerIfNeeded(ad);

        priceWidget.setPriceValue(ad.getPriceInCents());
        minimumBidWidget.setPriceValue(ad.getMinimumBidInCents());
        allowBidsSwitch.setChecked(ad.isBidsAllowed());
        // setChecked only notifies when the state changes, so the handler is called directly to
        // apply the minimum bid enabled state and notify the listener even when the switch already
        // had this value.
        onCheckedChanged(allowBidsSwitch, ad.isBidsAllowed());
    }

    private void showPriceDisclaimerIfNeeded(SyiAd ad) {

        // All three arc levels must be ticket arcs and the app must be the main app; otherwise the
        // disclaimer is set to GONE, so a widget set up again does not keep an earlier disclaimer.
        boolean isTicketArc = isTicketArcNode(ad.getAfdeling())
            && isTicketArcNode(ad.getRubriek())
            && isTicketArcNode(ad.getCategory());

        if (MpApplication.config().isMainApp()
            && isTicketArc) {
            // Show the linkified disclaimer
            linkifyTicketPriceDisclaimerView();
            ticketPriceDisclaimerView.setVisibility(View.VISIBLE);
        } else {
            ticketPriceDisclaimerView.setVisibility(View.GONE);
        }
    }

    private void fillPriceTypes(SyiAd ad, List<ValuePair> types) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // Existing buttons and the id map are cleared first so calling setupWith again does not
        // stack duplicate buttons.
        clearPriceTypesView();
        priceTypesByViewId.clear();

        String priceType = ad.getPriceType();
        for (ValuePair type : types) {
            RadioButton typeView = (RadioButton) layoutInflater.inflate(R.layout.radio_button, priceTypesView, false);
            // The id is derived from the value, so priceTypeViewId(PRICE_TYPE_VALUE_FIXED) finds
            // the fixed button without a lookup.
            typeView.setId(priceTypeViewId(type.value));
            typeView.setTag("price_type_" + type.value);
            typeView.setText(type.title);
            // Checked before being added; if no value equals the ad's price type, no generated
            // button starts checked.
            typeView.setChecked(type.value.equals(priceType));

            priceTypesByViewId.put(typeView.getId(), type);

            // The fixed type stays in the group so it can be selected, but is hidden;
            // fixedPriceTypeView is what the user sees.
            if (PRICE_TYPE_VALUE_FIXED.equals(type.value)) {
                typeView.setVisibility(View.GONE);
            }

            typeView.setEnabled(priceTypesEnabled);

            priceTypesView.addView(typeView);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Registered only on allowBidsSwitch and also called directly from setupWith. The listener
        // gets the raw checked state even while the switch is disabled.
        notifyVisited();
        // The switch is disabled for price types without bidding (see the group handler below),
        // and the minimum bid stays off for those too.
        minimumBidWidget.setEnabled(isChecked && allowBidsSwitch.isEnabled());
        if (listener != null) {
            listener.onBidsEnabledStateChanged(isChecked);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        notifyVisited();
        // Null for -1 (no selection) or an id not built by fillPriceTypes, in which case nothing
        // changes. Selecting "ruilen" disables the price field, unchecks fixedPriceTypeView,
        // enables the switch, and enables the minimum bid only if the switch is checked.
        ValuePair pair = priceTypesByViewId.get(checkedId);

        if (pair != null) {

            boolean fixedPriceTypeChecked = PRICE_TYPE_VALUE_FIXED.equals(pair.value);
            priceWidget.setEnabled(fixedPriceTypeChecked); // enable price for only fixed price type
            fixedPriceTypeView.setChecked(fixedPriceTypeChecked);

            boolean biddingAllowedByPriceType = PRICE_TYPES_WITH_ENABLED_BIDDING.contains(pair.value);
            // Disabling the switch keeps its checked state, so returning to a bidding type
            // restores the earlier choice.
            allowBidsSwitch.setEnabled(biddingAllowedByPriceType);

            boolean biddingAllowedBySwitcher = allowBidsSwitch.isChecked();
            minimumBidWidget.setEnabled(biddingAllowedBySwitcher && biddingAllowedByPriceType);

            if (listener != null) {
                listener.onPriceTypeChanged(pair.value);
            }
        }
    }

    @Override
    public void setValue(Object value) {

    }

    /**
     * Only visibility changes; the enabled states set by the handlers are kept.
     */
    public void setWithBidding(boolean withBidding) {
        allowBidsSwitch.setVisibility(withBidding ? View.VISIBLE : View.GONE);
        minimumBidWidget.setVisibility(withBidding ? View.VISIBLE : View.GONE);
    }

    public void setListener(OnPriceChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPriceChanged(int priceInCents) {
        notifyVisited();
        if (listener != null) {
            listener.onPriceChanged(priceInCents);
        }
    }

    @Override
    public void setUiState(SyiAd.Validation state) {
        super.setUiState(state);

        // Without a validator no field message changes. Each invalid state shows the message on
        // exactly one field and hides it on the other; any other state hides both.
        if (validator != null) {

            String errorMessage = validator.getErrorMessage();

            switch (state) {
                case INVALID_PRICE_AMOUNT:
                    priceWidget.showErrorMessage(errorMessage);
                    minimumBidWidget.hideErrorMessage();
                    break;
                case INVALID_MIN_BID_AMOUNT:
                case INVALID_MIN_BID_GREATER_THAN_PRICE:
                    minimumBidWidget.showErrorMessage(errorMessage);
                    priceWidget.hideErrorMessage();
                    break;
                default:
                    priceWidget.hideErrorMessage();
                    minimumBidWidget.hideErrorMessage();
            }
        }
    }

    private int priceTypeViewId(String priceTypeValue) {
        // The same value always gives the same id, so "fixed" always maps to the id of its hidden
        // button, which the fixed-button listener relies on.
        return Math.abs(priceTypeValue.hashCode());
    }

    private void clearPriceTypesView() {
        // Iterate backwards so removing a child does not skip the next one
        for (int i = priceTypesView.getChildCount() - 1; i >= 0; i--) {
            View child = priceTypesView.getChildAt(i);
            // The child with id fixed_price_type_container is kept; every other child is removed.
            if (R.id.fixed_price_type_container != child.getId()) {
                priceTypesView.removeView(child);
            }
        }
    }

    /**
     * Left empty: errors for this widget appear on the price or minimum bid field through
     * setUiState.
     */
    @Override
    public void showErrorMessage(String message) {
        // empty
    }

    @Override
    public void hideErrorMessage() {
        // empty
    }

    /**
     * Sets the flag first so later refills also create disabled buttons; the fixed container is
     * left enabled, and nothing here re-enables the types.
     */
    public void disablePriceTypes() {
        priceTypesEnabled = false;
        for (int i = 0; i < priceTypesView.getChildCount(); i++) {
            View child = priceTypesView.getChildAt(i);
            if (R.id.fixed_price_type_container != child.getId()) {
                child.setEnabled(false);
            }
        }
    }

    /**
     * Make the linkable part of the ticket price disclaimer view into a link
     */
    private void linkifyTicketPriceDisclaimerView() {
        // The string resource is quoted and compiled, so every literal match links to the
        // configured URL. The matched text itself is ignored.
        Linkify.addLinks(
            ticketPriceDisclaimerView,
            Pattern.compile(Pattern.quote(getContext().getString(R.string.ticket_price_disclaimer_linkable_part))),
            null,
            null,
            new Linkify.TransformFilter() {
                @Override
                public String transformUrl(Matcher match, String url) {
                    return MpApplication.config().getTicketPriceDisclaimerUrl();
                }
            });
    }

    /**
     * Get whether the given arc node belongs to one of the tickets arcs
     */
    private boolean isTicketArcNode(ArcNode arcNode) {

        // A null node counts as non-ticket, so an ad missing any of the three nodes never shows
        // the disclaimer.
        return arcNode != null
            && TICKET_ARC_IDS.contains(arcNode.id);
    }

    /**
     * Callbacks for the owner; each fires after notifyVisited, and amounts are in cents.
     */
    public interface OnPriceChangedListener {
        public void onPriceChanged(int priceInCents);

        public void onMinimumBidAmountChanged(int priceInCents);

        public void onPriceTypeChanged(String priceType);

        public void onBidsEnabledStateChanged(boolean enabled);
    }
}
