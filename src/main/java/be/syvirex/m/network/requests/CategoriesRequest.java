/*
 * Loads the category tree from the discovery endpoint and posts a loaded or failed event. The
 * static tree field is shared state: a success stores the latest tree before its event is posted,
 * and any failure clears it to null. Every instance is tagged "categories", so all can be
 * cancelled together and a cancel posts a RequestCancelledEvent with that tag.
 */
package be.syvirex.m.network.requests;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.ArcNode;
import nl.brisabex.android.capi.ArcTree;
import nl.brisabex.android.capi.CategoryLevel;

public class CategoriesRequest extends BaseRequest<ArcTree> {

    /**
     * Used as the Volley tag, so cancelling by this tag stops every pending category request.
     */
    public static final String TAG = "categories";

    /**
     * Holds the last tree that loaded; it is null before the first success and after any failure.
     */
    public static ArcTree tree = null;

    /**
     * Request categories for current level
     */
    public CategoriesRequest(CategoryLevel level) {
        // The level supplies the path after "/discovery" and is handed back in the loaded event so
        // subscribers know which level answered.
        super(Method.GET, url("/discovery" + level.getLevelPath()), null, new OkListener(level), errorListener);
        setTag(TAG);
    }

    /**
     * Request categories for specific department/category at specific level
     */
    public CategoriesRequest(ArcNode afdeling, ArcNode rubriek) {
        // The loaded event gets a new default CategoryLevel, not one derived from the two nodes.
        super(Method.GET, arcUrl(afdeling, rubriek), null, new OkListener(new CategoryLevel()), errorListener);
        setTag(TAG);
    }

    /**
     * Build URL in the following format: {prefix}/discovery[/<department>[/<category>]]
     *
     * @param afdeling department
     * @param rubriek category
     *
     * @return URL in absolute format
     */
    private static String arcUrl(ArcNode afdeling, ArcNode rubriek) {
        // Department 12 with no category gives "/discovery/12"; both null gives "/discovery"; a
        // category alone still gives "/discovery/<category id>".
        StringBuilder url = new StringBuilder("/discovery");
        if (afdeling != null) {
            url.append("/").append(afdeling.id);
        }
        if (rubriek != null) {
            url.append("/").append(rubriek.id);
        }
        return url(url.toString());
    }

    @Override
    protected Response<ArcTree> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        ArcTree result = getMapper().readValue(response.data, ArcTree.class);

        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
        return Response.success(result, cacheEntry);
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        return volleyError;
    }

    private static class OkListener implements Response.Listener<ArcTree> {
        private final CategoryLevel level;

        private OkListener(CategoryLevel level) {
            this.level = level;
        }

        @Override
        public void onResponse(ArcTree response) {
            // The static tree is set before the event is posted, so subscribers that read
            // CategoriesRequest.tree see the new value.
            tree = response;

            CategoriesLoadedEvent categoriesLoadedEvent = new CategoriesLoadedEvent(response, level);
            MpApplication.getEventBus().post(categoriesLoadedEvent);
        }
    }

    public static class CategoriesLoadedEvent {
        private final ArcTree arcTree;
        private final CategoryLevel level;

        public CategoriesLoadedEvent(ArcTree arcTree, CategoryLevel level) {
            this.arcTree = arcTree;
            this.level = level;
        }

        public ArcTree getArcTree() {
            return arcTree;
        }

        public CategoryLevel getLevel() {
            return level;
        }
    }

    /**
     * One shared, stateless listener serves every instance, since a failure needs no
     * request-specific data.
     */
    private static final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // The stale tree is dropped so no code keeps using a tree from an earlier load after a
            // failed reload.
            tree = null;

            CategoriesLoadFailedEvent categoriesLoadFailedEvent = new CategoriesLoadFailedEvent(volleyError);
            MpApplication.getEventBus().post(categoriesLoadFailedEvent);
        }
    };

    public static class CategoriesLoadFailedEvent extends RequestFailedEvent {
        public CategoriesLoadFailedEvent(VolleyError error) {
            // Uses the default mapping, so timeouts, lost connections and "not_logged_in" get
            // their specific messages.
            super(error);
        }
    }
}
