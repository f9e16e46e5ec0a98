/*
 * Wizard step for the category-specific property screen, judging its state from the property list
 * of the data-model ad. Five fixed properties are skipped here, and the three alt properties are
 * checked through the ad's alternative title and description rather than one by one.
 */
package be.syvirex.m.util.syi;

import android.support.v4.app.Fragment;

import be.syvirex.m.fragments.syi.SyiDynamicPropertiesFragment;
import be.syvirex.m.model.Property;
import be.syvirex.m.model.SyiAd;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.brisabex.android.datamodel.MpDataModel;

import org.jetbrains.annotations.NotNull;

public class DynamicPropertiesStep extends SyiSteps.Step {

    public final static Set<String> PROPERTIES_TO_EXCLUDE_FROM_STEP = new HashSet<String>();
    static {
        PROPERTIES_TO_EXCLUDE_FROM_STEP.add("title");
        PROPERTIES_TO_EXCLUDE_FROM_STEP.add("description");
        PROPERTIES_TO_EXCLUDE_FROM_STEP.add("bedragplaats");
        PROPERTIES_TO_EXCLUDE_FROM_STEP.add("allow_bieden");
        PROPERTIES_TO_EXCLUDE_FROM_STEP.add("minimumbod");
    }

    public static final Set<String> ALT_PROPERTIES = new HashSet<String>();
    static {
        ALT_PROPERTIES.add("alt_switcher");
        ALT_PROPERTIES.add("alt_title");
        ALT_PROPERTIES.add("alt_description");
    }

    @Override
    public Class<? extends Fragment> fragment() {
        return SyiDynamicPropertiesFragment.class;
    }

    @Override
    public State getState() {
        // NEUTRAL without a property list, VALID when every checked property and both alt fields
        // are valid, INVALID only once every required checked property has been visited, and
        // NEUTRAL before that.
        return MpDataModel.getSyiAd().getProperties() == null ? State.NEUTRAL : (allWidgetsAreValid() ? State.VALID
                            : (allRequiredWidgetsAreVisited() ? State.INVALID : State.NEUTRAL));
    }

    private boolean allRequiredWidgetsAreVisited() {

        for (Property p : MpDataModel.getSyiAd().getProperties()) {
            // Excluded and alt ids are skipped, and an optional property never blocks this check.
            if (!PROPERTIES_TO_EXCLUDE_FROM_STEP.contains(p.getId()) && !ALT_PROPERTIES.contains(p.getId())) {
                if (p.isRequired() && !MpDataModel.getSyiSteps().isWidgetVisited(p.getId())) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean allWidgetsAreValid() {
        SyiAd syiAd = MpDataModel.getSyiAd();
        for (Property p : syiAd.getProperties()) {
            if (!PROPERTIES_TO_EXCLUDE_FROM_STEP.contains(p.getId()) && !ALT_PROPERTIES.contains(p.getId())) {
                if (!p.hasValidValue()) {
                    return false;
                }
            }
        }

        // The alt fields are validated through the ad itself, not through their entries in the
        // property list.
        boolean hasValidAltTitle = !syiAd.hasValidAlternativeTitle().isError();
        boolean hasValidAltDescription = !syiAd.hasValidAlternativeDescription().isError();

        return hasValidAltTitle && hasValidAltDescription;
    }

    @NotNull
    @Override
    public List<String> getWidgetIds() {
        ArrayList<String> widgetIds = new ArrayList<String>();
        List<Property> properties = MpDataModel.getSyiAd().getProperties();
        if (properties != null) {
            for (Property property : properties) {
                if (!PROPERTIES_TO_EXCLUDE_FROM_STEP.contains(property.getId())) {
                    widgetIds.add(property.getId());
                }
            }

            // The alt ids are added whenever a property list exists; without one the result is
            // empty.
            widgetIds.addAll(ALT_PROPERTIES);
        }

        return widgetIds;
    }

}
