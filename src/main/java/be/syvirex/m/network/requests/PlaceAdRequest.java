/*
 * Places a new ad by POSTing its JSON form, then reports the outcome on the application event bus.
 * On success the listener writes the server's ad id into an Ad built from the SyiAd and posts an
 * AdPlacedEvent with the returned location. On failure parseNetworkErrorInner first turns known
 * server answers into typed errors: payment required, postcode required, or invalid and missing
 * properties. The fail listener then posts a PlaceAdFailedEvent, which picks a postcode-specific
 * message when it applies.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.util.InsertionFeeInfo;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceAdRequest extends BaseRequest<PlaceAdRequest.PlaceAdResponse> {

    public PlaceAdRequest(SyiAd ad) {
        // The public form always POSTs to the ad collection.
        this(Method.POST, url("/my/advs"), ad);
    }
    /**
     * Protected, so a subclass can send the same body and listeners with another method or URL.
     */
    protected PlaceAdRequest(int method, String url, SyiAd ad) {
        // asCapiAd is called once, here, and the listener keeps that object; the same Ad gets the
        // server id later and is put into the success event.
        super(method, url, body(ad), new PlaceAdOkListener(ad.asCapiAd()), new PlaceAdFailListener());
    }
    /**
     * A serialization failure surfaces as an IllegalArgumentException from the constructor, so no
     * request object is built.
     */
    private static String body(SyiAd ad) {
        try {
            return ad.asJsonObject().toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot serialize ad to JSON");
        }
    }

    @Override protected Response<PlaceAdResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        PlaceAdResponse placeAdResponse = getMapper().readValue(response.data, PlaceAdResponse.class);
        return Response.success(placeAdResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override protected VolleyError parseNetworkErrorInner(VolleyError error) throws IOException {
        // networkResponse is null when no HTTP response arrived, so the status code is only read
        // when it exists.
        boolean paymentRequired = error.networkResponse!=null && error.networkResponse.statusCode==402;
        if (paymentRequired) {
            // The 402 body describes the insertion fee; if it cannot be read, the IOException
            // leaves this method.
            InsertionFeeInfo insertionFeeInfo = getMapper().readValue(error.networkResponse.data, InsertionFeeInfo.class);
            error = new PaymentRequiredError(insertionFeeInfo);
        } else if (parseErrorCodes(error).contains("postcode_required")) {
            error = new PostcodeRequiredError();
        } else {
            boolean missingProperties = parseErrorCodes(error).contains("missing_properties");
            boolean invalidProperties = parseErrorCodes(error).contains("invalid_properties");
            // Either code alone is enough; the holder is parsed from the same body in both cases.
            if (missingProperties || invalidProperties) {
                InvalidPropertiesHolder invalidPropertiesHolder = parseInvalidProperties(error);
                // The original error is kept as the cause so its response stays available.
                error = new InvalidPropertiesError(error, invalidPropertiesHolder);
            }
        }
        return error;
    }

    /**
     * The body is read as JSON, and each of the two arrays is optional. If parsing throws partway,
     * the holder is returned with only the lists already assigned. For example, a bad missing
     * entry leaves invalid_properties filled and missing_properties null.
     */
    private InvalidPropertiesHolder parseInvalidProperties(VolleyError volleyError) {
        InvalidPropertiesHolder output = new InvalidPropertiesHolder();
        try {
            // new String(byte[]) decodes with the platform default charset.
            String jsonFromServer = new String(volleyError.networkResponse.data);
            JSONObject errors = new JSONObject(jsonFromServer);

            JSONArray invalid_properties = errors.optJSONArray("invalid_properties");
            List<InvalidPropertyModel> invalidProperties = parseInvalidProperties(invalid_properties);
            output.invalid_properties = invalidProperties;

            JSONArray missing_properties = errors.optJSONArray("missing_properties");
            List<InvalidPropertyModel> missingProperties = parseMissingProperties(missing_properties);
            output.missing_properties = missingProperties;

        } catch (JSONException e) {
            Logger.e("TWH", "Cannot parse error form server", e);
        }

        return output;
    }

    /**
     * Each missing entry carries title and message directly, so the id stays null. An absent array
     * gives an empty list.
     */
    private List<InvalidPropertyModel> parseMissingProperties(JSONArray missing_properties) throws JSONException {
        List<InvalidPropertyModel> invalidProperties = new ArrayList<InvalidPropertyModel>();
        if (missing_properties!=null) {
            for (int i = 0; i< missing_properties.length(); i++) {
                InvalidPropertyModel invalidProperty = new InvalidPropertyModel();
                invalidProperty.title = missing_properties.getJSONObject(i).getString("title");
                invalidProperty.message = missing_properties.getJSONObject(i).getString("message");
                invalidProperties.add(invalidProperty);
            }
        }
        return invalidProperties;
    }

    /**
     * Each entry is an object with one key, the property id, whose value holds title and message.
     * For example, {"price":{"title":"Price","message":"Required"}} gives id "price". Only the
     * first key of each entry is read.
     */
    private List<InvalidPropertyModel> parseInvalidProperties(JSONArray invalid_properties) throws JSONException {
        List<InvalidPropertyModel> invalidProperties = new ArrayList<InvalidPropertyModel>();
        if (invalid_properties!=null) {
            for (int i = 0; i< invalid_properties.length(); i++) {
                InvalidPropertyModel invalidProperty = new InvalidPropertyModel();
                JSONObject property_json = invalid_properties.getJSONObject(i);
                invalidProperty.id = String.valueOf(property_json.keys().next());
                invalidProperty.title = property_json.getJSONObject(invalidProperty.id).getString("title");
                invalidProperty.message = property_json.getJSONObject(invalidProperty.id).getString("message");
                invalidProperties.add(invalidProperty);
            }
        }
        return invalidProperties;
    }

    /**
     * It carries no data; PlaceAdFailedEvent recognises it by its type alone.
     */
    public static class PostcodeRequiredError extends VolleyError {
    }

    /**
     * Built only for a 402 response; the original VolleyError is not kept.
     */
    public static class PaymentRequiredError extends VolleyError {
        public final InsertionFeeInfo insertionFeeInfo;
        public PaymentRequiredError(InsertionFeeInfo insertionFeeInfo) {
            this.insertionFeeInfo = insertionFeeInfo;
        }
    }

    private static class PlaceAdOkListener implements Response.Listener<PlaceAdResponse> {
        private final Ad ad;
        private PlaceAdOkListener(Ad ad) {
            this.ad = ad;
        }
        @Override public void onResponse(PlaceAdResponse placeAdResponse) {
            // The id is set before posting, so subscribers see an ad that already has its server
            // id.
            ad.setAdId(placeAdResponse.adv_id);
            AdPlacedEvent event = new AdPlacedEvent(placeAdResponse.location, ad);
            MpApplication.getEventBus().post(event);
        }
    }

    private static class PlaceAdFailListener implements Response.ErrorListener {
        @Override public void onErrorResponse(VolleyError volleyError) {
            PlaceAdFailedEvent event = new PlaceAdFailedEvent(volleyError);
            MpApplication.getEventBus().post(event);
        }
    }


    /**
     * The field names are the JSON keys the mapper reads: adv_id and location.
     */
    public static class PlaceAdResponse {
        public String adv_id;
        public String location;
    }

    public static class AdPlacedEvent {
        public final String location;
        public final Ad ad;
        public AdPlacedEvent(String location, Ad ad) {
            this.location = location;
            this.ad = ad;
        }
    }

    public static class PlaceAdFailedEvent extends RequestFailedEvent {

        public PlaceAdFailedEvent(VolleyError error) {
            super(error);
        }

        /**
         * Only the postcode error gets its own message; every other error uses the parent's
         * mapping.
         */
        @Override public int getUserFriendlyMessage() {
            if (getError() instanceof PostcodeRequiredError) {
                return R.string.error_message_postcode_required;
            } else
                return super.getUserFriendlyMessage();
        }
    }


    public static class InvalidPropertiesError extends VolleyError {

        /**
         * Holds the server error this one replaced; it is not passed to the VolleyError
         * constructor.
         */
        public final VolleyError cause;
        public final InvalidPropertiesHolder invalidProperties;

        private InvalidPropertiesError(VolleyError cause, InvalidPropertiesHolder invalidProperties) {

            this.cause = cause;
            this.invalidProperties = invalidProperties;
        }
    }

    /**
     * A list is empty when its key was absent from the body, and null when parsing failed before
     * it was assigned.
     */
    public static class InvalidPropertiesHolder {
        public List<InvalidPropertyModel> invalid_properties;
        public List<InvalidPropertyModel> missing_properties;

        @Override public String toString() {
            return "Invalid: " + invalid_properties + "\nMissing: " + missing_properties;
        }
    }

    public static class InvalidPropertyModel {
        public String id;
        public String title;
        public String message;

        @Override public String toString() {
            return "InvalidPropertyModel{" +
                    "id='" + id + '\'' +
                    ", title='" + title + '\'' +
                    ", message='" + message + '\'' +
                    '}';
        }
    }



}
