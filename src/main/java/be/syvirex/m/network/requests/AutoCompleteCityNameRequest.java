package be.syvirex.m.network.requests;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks up city names that start with the user's input, on GET /autocomplete/city?input=..[&country=..].
 * The server answers {"predictions":[{"terms":["City", ..., "Country"]}]} with the country named in
 * the app's language. Every outcome posts an AutoCompletionCompletedEvent; a failure gives an
 * empty list.
 */
public class AutoCompleteCityNameRequest extends BaseRequest<AutoCompleteCityNameRequest.AutoCompleteResponse> {

    /**
     * Every request carries this tag, so a newer lookup can cancel the pending ones.
     */
    public static final String TAG = "autocomplete";

    /**
     * Restricts the cities to one country, given by its code. An empty code means any country.
     */
    public AutoCompleteCityNameRequest(String input, String countryCode) {
        this(input, countryCode, null);
    }

    /**
     * Restricts the cities to several countries, given by their localized names. The server is
     * asked without a country, and only predictions whose last term is one of the names are kept.
     */
    public AutoCompleteCityNameRequest(String input, ArrayList<String> countryNames) {
        this(input, null, countryNames);
    }

    private AutoCompleteCityNameRequest(String input, @Nullable String countryCode, @Nullable List<String> countryNames) {
        super(Method.GET, autoCompleteUrl(input, countryCode), null,
                new OkListener(input, countryNames), new ErrorListener(input));
        setTag(TAG);
    }

    private static String autoCompleteUrl(String input, @Nullable String countryCode) {
        // appendQueryParameter encodes the input, so spaces or '&' cannot break the URL.
        Uri.Builder uriBuilder = Uri.parse(url("/autocomplete/city")).buildUpon()
                .appendQueryParameter("input", input);
        if (!TextUtils.isEmpty(countryCode)) {
            uriBuilder.appendQueryParameter("country", countryCode);
        }
        return uriBuilder.build().toString();
    }

    @Override
    protected Response<AutoCompleteResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        AutoCompleteResponse entity = getMapper().readValue(response.data, AutoCompleteResponse.class);
        return Response.success(entity, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        return volleyError;
    }

    public static class AutoCompleteResponse {
        public List<Prediction> predictions;
    }

    /**
     * One suggested place: the city is the first term, the country the last.
     */
    public static class Prediction {
        public List<String> terms;
    }

    public static class AutoCompletionCompletedEvent {
        private final String input;
        @NotNull
        private final List<Prediction> autoCompletions;

        public AutoCompletionCompletedEvent(String input, @Nullable List<Prediction> autoCompletions) {
            this.input = input;
            this.autoCompletions = autoCompletions == null ? Collections.<Prediction>emptyList() : autoCompletions;
        }

        public String getInput() {
            return input;
        }

        /**
         * Never null; empty when nothing matched or the lookup failed.
         */
        @NotNull
        public List<Prediction> getAutoCompletions() {
            return autoCompletions;
        }
    }

    private static class OkListener implements Response.Listener<AutoCompleteResponse> {
        private final String input;
        @Nullable
        private final List<String> countryNames;

        public OkListener(String input, @Nullable List<String> countryNames) {
            this.input = input;
            this.countryNames = countryNames;
        }

        @Override
        public void onResponse(AutoCompleteResponse response) {
            List<Prediction> predictions = new ArrayList<>();
            if (response.predictions != null) {
                for (Prediction prediction : response.predictions) {
                    if (prediction != null && isInCountries(prediction)) {
                        predictions.add(prediction);
                    }
                }
            }
            MpApplication.getEventBus().post(new AutoCompletionCompletedEvent(input, predictions));
        }

        private boolean isInCountries(Prediction prediction) {
            if (countryNames == null) {
                return true;
            }
            if (prediction.terms == null || prediction.terms.size() < 2) {
                return false;
            }
            String country = prediction.terms.get(prediction.terms.size() - 1);
            for (String countryName : countryNames) {
                if (countryName.equalsIgnoreCase(country)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        private final String input;

        public ErrorListener(String input) {
            this.input = input;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            MpApplication.getEventBus().post(new AutoCompletionCompletedEvent(input, null));
        }
    }
}
