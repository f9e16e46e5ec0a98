/*
 * Shows the title, description and price editors for the shared ad, and listeners write each edit
 * back into the ad. The widgets observe both the ad and the step model. The fragment itself
 * observes the ad to keep the title in sync and to choose one of three screen states. Until a
 * category is chosen it shows a prompt that jumps to the category step. Once all three levels are
 * set, it requests the properties and shows a progress bar until they load, then shows the
 * editors.
 */
package be.syvirex.m.fragments.syi;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import be.syvirex.m.R;
import be.syvirex.m.activities.SyiActivity;
import be.syvirex.m.api.model.JsonProperty;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.network.requests.ArcPropertiesRequest;
import be.syvirex.m.util.syi.ArcStep;
import be.syvirex.m.widget.syi.SyiPriceWidget;
import be.syvirex.m.widget.syi.SyiTextWidget;
import be.syvirex.m.widget.syi.SyiWidgetValidator;

import java.util.Observable;
import java.util.Observer;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.ArcNode;
import nl.brisabex.android.datamodel.MpDataModel;

public class SyiStaticPropertiesFragment extends Fragment implements Observer {
    private SyiTextWidget titleWidget;
    private SyiTextWidget descriptionWidget;
    private SyiPriceWidget priceWidget;

    private View selectArcFirstView;
    private View progressBarView;
    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_syi_static_properties, container, false);

        contentView = root.findViewById(R.id.static_properties_container);
        progressBarView = root.findViewById(R.id.progress_bar);
        selectArcFirstView = root.findViewById(R.id.select_arc_first);
        titleWidget = (SyiTextWidget)root.findViewById(R.id.title_widget);
        descriptionWidget = (SyiTextWidget)root.findViewById(R.id.description_widget);
        priceWidget = (SyiPriceWidget)root.findViewById(R.id.price_widget_all);

        EditText et = (EditText)titleWidget.findViewById(R.id.value);
        et.setSingleLine(true);

        selectArcFirstView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SyiActivity)getActivity()).gotoStep(new ArcStep());
            }
        });

        // Each observer added here is removed in onDestroyView. The ad and step models outlive
        // this view, so a missing removal would keep old widgets receiving updates.
        MpDataModel.getSyiAd().addObserver(titleWidget);
        MpDataModel.getSyiAd().addObserver(descriptionWidget);
        MpDataModel.getSyiAd().addObserver(priceWidget);
        MpDataModel.getSyiSteps().addObserver(titleWidget);
        MpDataModel.getSyiSteps().addObserver(descriptionWidget);
        MpDataModel.getSyiSteps().addObserver(priceWidget);
        MpDataModel.getSyiAd().addObserver(this);

        // If the path is complete but no properties are loaded, the request goes out here, and the
        // state chosen afterwards is the waiting one.
        requestDynamicPropertiesIfNeeded();

        String title = MpDataModel.getSyiAd().getTitle(MpApplication.getLocale());
        // A non-empty stored title marks the widget tagged "title", the tag set in
        // onViewStateRestored, as visited in the step model. Only an empty title leads to the
        // direct state refresh here.
        if (!TextUtils.isEmpty(title))
            MpDataModel.getSyiSteps().addVisitedWidget("title");
        else
            updateUiState();

        return root;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Runs after saved view state is restored, so the values read from the ad below are
        // applied after any restored text. Tags, ad parts and validators tie each widget to its
        // field of the ad.
        super.onViewStateRestored(savedInstanceState);

        titleWidget.setTitle(R.string.vip_title);
        titleWidget.setRequired(true);
        titleWidget.setMaxLength(SyiAd.MAX_TITLE_LENGTH);
        titleWidget.setOnValueChangedListener(titleNlChangedListener);
        titleWidget.setValue(MpDataModel.getSyiAd().getTitle(MpApplication.getLocale()));
        titleWidget.setTag("title");
        titleWidget.setAdPart(SyiAd.Part.TITLE);
        titleWidget.setValidator(SyiWidgetValidator.forWidget(titleWidget));

        descriptionWidget.setTitle(R.string.syi_description_property);
        descriptionWidget.setRequired(true);
        descriptionWidget.setMaxLength(SyiAd.MAX_DESCRIPTION_LENGTH);
        descriptionWidget.setOnValueChangedListener(descriptionNlChangedListener);
        descriptionWidget.setValue(MpDataModel.getSyiAd().getDescription(MpApplication.getLocale()));
        descriptionWidget.setTag("description");
        descriptionWidget.setAdPart(SyiAd.Part.DESCRIPTION);
        descriptionWidget.setValidator(SyiWidgetValidator.forWidget(descriptionWidget));

        // The price widget is built from a locally made price property and the ad itself. Its tag
        // is the same property name that putUiToContentState checks to decide whether to show it.
        priceWidget.setupWith(JsonProperty.newPriceProperty(getResources()), MpDataModel.getSyiAd());
        priceWidget.setListener(priceChangedListener);
        priceWidget.setTag("bedragplaats");
        priceWidget.setAdPart(SyiAd.Part.PRICE);
        priceWidget.setValidator(SyiWidgetValidator.forWidget(priceWidget));
    }

    @Override
    public void onDestroyView() {
        MpDataModel.getSyiAd().deleteObserver(titleWidget);
        MpDataModel.getSyiAd().deleteObserver(descriptionWidget);
        MpDataModel.getSyiAd().deleteObserver(priceWidget);
        MpDataModel.getSyiSteps().deleteObserver(titleWidget);
        MpDataModel.getSyiSteps().deleteObserver(descriptionWidget);
        MpDataModel.getSyiSteps().deleteObserver(priceWidget);
        MpDataModel.getSyiAd().deleteObserver(this);

        super.onDestroyView();
    }

    public void insertDummyPicture(Uri newDummyPicturePath) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable options menu callbacks
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.syi_properties, menu);
    }

    private SyiPriceWidget.OnPriceChangedListener priceChangedListener = new SyiPriceWidget.OnPriceChangedListener() {
        @Override
        public void onPriceChanged(int newPriceInCents) {
            MpDataModel.getSyiAd().setPriceInCents(newPriceInCents);
        }

        @Override
        public void onPriceTypeChanged(String newPriceType) {
            MpDataModel.getSyiAd().setPriceType(newPriceType);
            MpApplication.hideKeyboard(SyiStaticPropertiesFragment.this.getActivity().getWindow());
        }

        @Override
        public void onBidsEnabledStateChanged(boolean newBidsEnabledState) {
            MpDataModel.getSyiAd().setBidsAllowed(newBidsEnabledState);
            MpApplication.hideKeyboard(SyiStaticPropertiesFragment.this.getActivity().getWindow());
        }

        @Override
        public void onMinimumBidAmountChanged(int newMinimumBidAmountInCents) {
            MpDataModel.getSyiAd().setMinimumBidInCents(newMinimumBidAmountInCents);
        }
    };

    private SyiTextWidget.OnValueChangedListener titleNlChangedListener = new SyiTextWidget.OnValueChangedListener() {
        @Override
        public void onValueChanged(SyiTextWidget widget, CharSequence newValue) {
            // Title and description are stored for the current app locale only.
            MpDataModel.getSyiAd().setTitle(MpApplication.getLocale(), newValue.toString());
        }
    };

    private SyiTextWidget.OnValueChangedListener descriptionNlChangedListener = new SyiTextWidget.OnValueChangedListener() {
        @Override
        public void onValueChanged(SyiTextWidget widget, CharSequence newValue) {
            MpDataModel.getSyiAd().setDescription(MpApplication.getLocale(), newValue.toString());
        }
    };

    private void requestDynamicPropertiesIfNeeded() {
        SyiAd ad = MpDataModel.getSyiAd();
        // A property request needs all three levels. For example, with the category missing
        // nothing is sent, and with properties already loaded nothing is sent again.
        boolean allArcSelected = ad.getAfdeling() != null && ad.getRubriek() != null && ad.getCategory() != null;

        if (allArcSelected && ad.hasNoPropertiesLoaded()) {
            ad = MpDataModel.getSyiAd();

            ArcPropertiesRequest request = new ArcPropertiesRequest(
                    ad.getAfdeling().id, ad.getRubriek().id, ad.getCategory().id, ad.getOriginalId());

            // Any earlier request with the same tag is cancelled first, so after a path change
            // only the request for the newest path stays queued.
            MpApplication.getRequestQueue().cancelAll(ArcPropertiesRequest.TAG);
            MpApplication.getRequestQueue().add(request);
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // Returns early unless the part is DYNAMIC_PROPERTIES, ARC or TITLE.
        if (SyiAd.Part.DYNAMIC_PROPERTIES != o &&
                (SyiAd.Part.ARC != o & SyiAd.Part.TITLE != o)) return; // don't care

        if (o == SyiAd.Part.ARC) {
            // A new path may need new properties. The updateUiState call below then shows the
            // waiting state.
            requestDynamicPropertiesIfNeeded();
        }

        if (o == SyiAd.Part.TITLE) {
            // Copies the title stored in the ad, which the category-selection screen also writes,
            // into the title widget.
            String title = MpDataModel.getSyiAd().getTitle(MpApplication.getLocale());
            titleWidget.setValue(title);
        }

        updateUiState();
    }

    private void updateUiState() {
        // For example, a category chosen with properties not yet loaded gives the progress bar.
        // Without a category the prompt is shown, whatever else is set.
        if (MpDataModel.getSyiAd().getCategory() == null)
            putUiToEmptyState();
        else if (MpDataModel.getSyiAd().hasNoPropertiesLoaded())
            putUiToWaitingState();
        else
            putUiToContentState();
    }

    private void putUiToContentState() {
        contentView.setVisibility(View.VISIBLE);
        progressBarView.setVisibility(View.GONE);
        selectArcFirstView.setVisibility(View.GONE);

        // Price editing is shown only when the loaded properties include "bedragplaats", and
        // bidding controls only when they include "allow_bieden".
        boolean withPrice = MpDataModel.getSyiAd().isPropertyExists("bedragplaats");
        priceWidget.setVisibility(withPrice ? View.VISIBLE : View.GONE);

        boolean withBidding = MpDataModel.getSyiAd().isPropertyExists("allow_bieden");
        priceWidget.setWithBidding(withBidding);

        ArcNode afdeling = MpDataModel.getSyiAd().getAfdeling();
        // An ad with no afdeling passes the null check as false. Only an afdeling id of "huis"
        // disables the price types.
        boolean inRealEstate =  afdeling != null && "huis".equals(afdeling.id);
        if (inRealEstate) {
            priceWidget.disablePriceTypes();
        }
    }

    private void putUiToWaitingState() {
        contentView.setVisibility(View.GONE);
        progressBarView.setVisibility(View.VISIBLE);
        selectArcFirstView.setVisibility(View.GONE);
    }

    private void putUiToEmptyState() {
        contentView.setVisibility(View.GONE);
        progressBarView.setVisibility(View.GONE);
        selectArcFirstView.setVisibility(View.VISIBLE);
    }
}
