package be.syvirex.m.util.syi;

import android.support.v4.app.Fragment;

import be.syvirex.m.fragments.syi.SyiStaticPropertiesFragment;
import be.syvirex.m.model.SyiAd;

import java.util.Arrays;
import java.util.List;

import nl.brisabex.android.datamodel.MpDataModel;

import org.jetbrains.annotations.NotNull;

public class StaticPropertiesStep extends SyiSteps.Step {

    /**
     * These ids must match the ones checked in hasNotVisitedWidgets.
     */
    private List<String> widgets = Arrays.asList(
            "title",
            "description",
            "bedragplaats");

    @Override
    public Class<? extends Fragment> fragment() {
        return SyiStaticPropertiesFragment.class;
    }

    @Override
    public State getState() {
        SyiAd ad = MpDataModel.getSyiAd();

        // Order: NEUTRAL without properties, NEUTRAL until its widgets are visited, then
        // INVALID if title, description or price has an error, else VALID.
        return ad.getProperties() == null ? State.NEUTRAL  : (hasNotVisitedWidgets() ? State.NEUTRAL
                : (ad.hasValidTitle().isError() || ad.hasValidDescription().isError() || ad.hasValidPrice().isError() ? State.INVALID
                        : State.VALID));
    }

    private boolean hasNotVisitedWidgets() {
        boolean titleVisited = MpDataModel.getSyiSteps().isWidgetVisited("title");
        boolean descriptionVisited = MpDataModel.getSyiSteps().isWidgetVisited("description");
        // A category without a price property shows no price widget, so there is none to visit.
        boolean priceVisited = !MpDataModel.getSyiAd().isPropertyExists("bedragplaats")
                || MpDataModel.getSyiSteps().isWidgetVisited("bedragplaats");

        return !titleVisited || !descriptionVisited || !priceVisited;
    }

    @NotNull
    @Override
    public List<String> getWidgetIds() {
        return widgets;
    }


}
