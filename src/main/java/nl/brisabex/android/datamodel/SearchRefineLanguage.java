/*
 * Pairs each of the two search-refinement languages with a display string resource and the code
 * sent as a parameter. byCode maps a code back to its constant.
 */
package nl.brisabex.android.datamodel;

import be.syvirex.m.R;

import org.jetbrains.annotations.Nullable;

public enum SearchRefineLanguage {
    DUTCH(R.string.search_refine_dutch, "nl"), FRENCH(R.string.search_refine_french, "fr");

    private int displayStringId;
    private String paramValue;

    SearchRefineLanguage(int displayStringId, String paramValue){
        this.displayStringId = displayStringId;
        this.paramValue = paramValue;
    }

    public int getDisplayStringId() {
        return displayStringId;
    }

    public String getParamValue() {
        return paramValue;
    }

    @Nullable
    public static SearchRefineLanguage byCode(String code) {
        if ("nl".equals(code)) {
            return DUTCH;
        } else if ("fr".equals(code)) {
            return FRENCH;
        }
        return null;
    }
}
