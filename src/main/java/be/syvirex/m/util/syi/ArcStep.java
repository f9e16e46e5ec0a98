/*
 * Wizard step for the category selection screen that is VALID once the data-model ad has afdeling,
 * rubriek and category set, takes its state from invalidOrNeutralState otherwise, and has no
 * widgets.
 */
package be.syvirex.m.util.syi;

import android.support.v4.app.Fragment;

import be.syvirex.m.fragments.syi.SyiSelectArcFragment;
import be.syvirex.m.model.SyiAd;

import java.util.Collections;
import java.util.List;

import nl.brisabex.android.datamodel.MpDataModel;

import org.jetbrains.annotations.NotNull;

public class ArcStep extends SyiSteps.Step {
    @Override
    public Class<? extends Fragment> fragment() {
        return SyiSelectArcFragment.class;
    }

    @Override
    public State getState() {
        SyiAd ad = MpDataModel.getSyiAd();
        return ad.getAfdeling() != null && ad.getRubriek() != null && ad.getCategory() != null ? State.VALID : invalidOrNeutralState();
    }

    @NotNull
    @Override
    public List<String> getWidgetIds() {
        return Collections.emptyList();
    }

    /**
     * Equality depends only on the fragment class, so any SyiSteps.Step showing
     * SyiSelectArcFragment equals this one; hashCode uses the same class to stay consistent with
     * it.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SyiSteps.Step)) {
            return false;
        }

        SyiSteps.Step other = (SyiSteps.Step) o;
        return this.fragment().equals(other.fragment());
    }

    @Override
    public int hashCode() {
        return fragment().hashCode();
    }

}
