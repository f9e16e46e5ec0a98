/*
 * Builds an analytics label for an ad-flagging configuration by looking up that configuration and
 * its parent in a shared cache.
 */
package nl.brisabex.android.utils.analytics;

import nl.brisabex.android.capi.json.FlagAdConfiguration;
import nl.brisabex.android.utils.FlaggingConfigurationsCache;

/**
 * Used in Google Analytics to create string which will describe and identify the flagging.
 */
public class GAFlaggingLabelCreator {
    private FlaggingConfigurationsCache cache;

    public GAFlaggingLabelCreator(FlaggingConfigurationsCache cache) {
        this.cache = cache;
    }

    public String labelForConfig(int configId){
        FlagAdConfiguration selectedFlag = cache.getFlagAdConfiguration(configId);
        FlagAdConfiguration parentFlag = cache.getParentConfiguration(configId);
        // A parent adds a "parent/" prefix, spaces become underscores and the result is
        // lowercased, so parent "Fraud Report" with child "Fake Ad" gives "fraud_report/fake_ad".
        return ((parentFlag != null ? parentFlag.name + "/" : "") + selectedFlag.name).replace(" ", "_").toLowerCase();
    }
}
