/*
 * Serializable settings for one ad-flag reason; hasFlagDetails is true when custom text, a
 * selected category or at least one subreason is needed.
 */
package nl.brisabex.android.capi.json;

import java.io.Serializable;
import java.util.List;

public class FlagAdConfiguration implements Serializable {
    public int id;
    public String name;
    public String subtext;
    public String moreInfoUrl;
    public boolean customTextRequired;
    public boolean selectedCategoryRequired;
    public List<Integer> subreasonIds;

    public boolean hasFlagDetails() {
        return customTextRequired || selectedCategoryRequired || hasSubreasons();
    }

    public boolean hasSubreasons() {
        // A null list and an empty list both count as no subreasons.
        return subreasonIds != null && !subreasonIds.isEmpty();
    }
}
