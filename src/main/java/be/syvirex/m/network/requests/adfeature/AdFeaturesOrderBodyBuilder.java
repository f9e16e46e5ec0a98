/*
 * Serialises a feature order for one ad into the JSON request body. The result is a one-element
 * array holding an object with the ad id under "rootnr" and a "features" array of {"id": ...}
 * objects, one for each buyable option, in iteration order.
 */
package be.syvirex.m.network.requests.adfeature;

import android.support.annotation.NonNull;

import be.syvirex.m.Logger;
import be.syvirex.m.features.Feature;

import java.util.Collection;

import nl.brisabex.android.MpApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdFeaturesOrderBodyBuilder {
    final private String adId;
    private final Collection<Feature.BuyableOption> options;

    public AdFeaturesOrderBodyBuilder(String adId, Collection<Feature.BuyableOption> options) {
        this.adId = adId;
        this.options = options;
    }

    /**
     * If either put throws, the error is logged and reported to Crashlytics, and the array still
     * wraps the object with whatever fields were set before the failure.
     */
    public String buildBody() {
        JSONObject singleAdOrder = new JSONObject();
        try {
            singleAdOrder.put("rootnr", adId);
            singleAdOrder.put("features", buildFeaturesBodyObject());
        } catch (JSONException e) {
            Logger.e("TWH-net", "", e);
            MpApplication.getCrashlytics().logException(e);
        }

        JSONArray order = new JSONArray();
        order.put(singleAdOrder);
        return order.toString();
    }

    @NonNull
    private JSONArray buildFeaturesBodyObject() throws JSONException {
        JSONArray featuresArray = new JSONArray();
        // An empty options collection gives "features": [].
        for (Feature.BuyableOption option : this.options) {
            featuresArray.put(buildFeatureBodyObject(option));
        }
        return featuresArray;
    }

    private JSONObject buildFeatureBodyObject(Feature.BuyableOption feature) throws JSONException {
        JSONObject bodyObject = new JSONObject();
        bodyObject.put("id", feature.getId());
        return bodyObject;
    }
}
