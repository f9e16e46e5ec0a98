/*
 * Variant of the flow that builds the ad from search parameters in the intent, discards any stored
 * draft, and starts at the pictures step when the parameters already name a CATEGORIE-level
 * category.
 */
package be.syvirex.m.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import be.syvirex.m.model.SyiAd;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.util.syi.SyiSteps;

import nl.brisabex.android.capi.CategoryLevel;
import nl.brisabex.android.datamodel.MpDataModel;

/**
 * SYI activity which loads search params.
 */
public class SyiFromLrpActivity extends SyiActivity {
    public static final String EXTRA_SEARCH_PARAMS = "search_params";
    private SearchParams searchParams;

    public static Intent withSearchParams(Context context, SearchParams searchParams) {
        Intent syi = new Intent(context, SyiFromLrpActivity.class);
        syi.putExtra(EXTRA_SEARCH_PARAMS, searchParams);
        syi.putExtra(EXTRA_SOURCE, SOURCE_LRP_INLINE);
        return syi;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, which calls the overridden setSyiAdToDataModel and
        // setStepsToModel that read searchParams.
        searchParams = getIntent().getParcelableExtra(EXTRA_SEARCH_PARAMS);
        if (searchParams == null) {
            throw new IllegalStateException("Search params not found in arguments");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setSyiAdToDataModel() {
        SyiAd ad = SyiAd.fromSearchParams(searchParams);
        // A draft is deleted here, so superclass checks of draft existence treat the flow as new.
        if(ad.draft().exists()) {
            ad.draft().delete();
        }
        MpDataModel.setSyiAd(ad);
    }

    @Override
    protected void setStepsToModel() {
        // A null category level or a level other than CATEGORIE starts at the arc step (0);
        // otherwise the flow starts at PICTURES_STEP_INDEX (1).
        boolean arcFilled = searchParams.getCategoryLevel() != null && searchParams.getCategoryLevel().getLevel() == CategoryLevel.Level.CATEGORIE;
        int stepIndex = arcFilled ? PICTURES_STEP_INDEX : ARC_STEP_INDEX;
        MpDataModel.setSyiSteps(new SyiSteps(stepIndex));
    }
}
