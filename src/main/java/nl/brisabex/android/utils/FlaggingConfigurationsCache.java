/*
 * Holds flag reason configurations keyed by id. A parent configuration lists its sub-reasons by
 * id, and the cache resolves that link both ways: from a parent to its stored sub-reasons, and
 * from a child id back to a parent.
 */
package nl.brisabex.android.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.brisabex.android.capi.json.FlagAdConfiguration;

public class FlaggingConfigurationsCache {

    private Map<Integer, FlagAdConfiguration> configurations;
    private boolean loading;

    public FlaggingConfigurationsCache() {
        configurations = new HashMap<>();

        loading = false;
    }

    public FlagAdConfiguration getFlagAdConfiguration(Integer key) {
        return configurations.get(key);
    }

    /**
     * Returns a new list, empty when the key is unknown or has no sub-reasons; ids with no stored
     * configuration are skipped.
     */
    public List<FlagAdConfiguration> getSubreasonConfigurationsFor(Integer key) {

        FlagAdConfiguration configuration = getFlagAdConfiguration(key);

        List<FlagAdConfiguration> subConfigurations = new ArrayList<>();

        if (configuration != null && configuration.subreasonIds != null) {

            for (Integer id : configuration.subreasonIds) {

                FlagAdConfiguration subconfiguration = getFlagAdConfiguration(id);

                if (subconfiguration != null) {
                    subConfigurations.add(subconfiguration);
                }
            }
        }
        return subConfigurations;
    }

    public FlagAdConfiguration getParentConfiguration(int childReason) {
        // Linear scan; if several parents list the same child, HashMap iteration order decides
        // which one is returned. Null when none matches.
        for (FlagAdConfiguration configuration : configurations.values()) {
            if (configuration.subreasonIds != null && configuration.subreasonIds.contains(childReason)) {
                return configuration;
            }
        }
        return null;
    }

    public void setConfigurations(Map<Integer, FlagAdConfiguration> newConfigurations) {
        // Keeps the given map itself, so later changes act on the caller's map, including the
        // clear done by the list overload.
        configurations = newConfigurations;
    }

    public void setConfigurations(List<FlagAdConfiguration> configuration) {
        // Replaces the contents in place; a repeated id keeps the last entry.
        configurations.clear();
        for (FlagAdConfiguration config : configuration) {
            configurations.put(config.id, config);
        }
    }

    public Map<Integer, FlagAdConfiguration> getConfigurations() {
        return configurations;
    }

    public void loadConfigurationInBackground() {
    }

    public boolean isLoaded() {
        return configurations.size() > 0;
    }

    public void finished() {
        loading = false;
    }

}
