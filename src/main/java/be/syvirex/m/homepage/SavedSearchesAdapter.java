/*
 * Backs a dropdown of the homepage's saved searches, followed by two fixed rows: the latest-ads
 * search and an entry that opens all saved searches. The stored searches are copied once, at
 * construction. The row whose id matches the search_on_homepage_id preference is drawn in
 * activated colours, and onSharedPreferenceChanged re-reads that id when the preference changes.
 * Each stored row shows a right-hand icon that deletes its saved search from storage.
 */
package be.syvirex.m.homepage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.db.SavedSearchRow;
import be.syvirex.m.search.SearchParams;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;

public class SavedSearchesAdapter extends BaseAdapter
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Negative sentinel ids mark the two fixed rows. fillWithSavedSearch hides the delete icon for
     * exactly these two ids.
     */
    public static final long LATEST_ADS_ID = -1L;
    public static final long OPEN_SAVED_SEARCHES_ID = -2L;

    private final List<SavedSearchRow> savedSearchRows;

    private final ColorStateList regularRowTitleTextColor;
    private final int currentRowTitleTextColor;

    private final ColorStateList regularRowSubtitleTextColor;
    private final int currentRowSubtitleTextColor;

    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Id of the row to highlight. It is LATEST_ADS_ID when the preference has never been set.
     */
    private long currentSearchId;

    public SavedSearchesAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);

        // Copied into an ArrayList so the two fixed rows can be appended below.
        this.savedSearchRows = new ArrayList<>(MpApplication.getStorage().savedSearches().getAll());

        currentSearchId = MpApplication.getSettings().getLong("search_on_homepage_id", LATEST_ADS_ID);

        // Regular rows use colour state lists that can vary with view state, while the current row
        // uses single activated colours.
        regularRowTitleTextColor = context.getResources().getColorStateList(R.color.primary_text_clickable);
        currentRowTitleTextColor = context.getResources().getColor(R.color.primary_text_activated);
        regularRowSubtitleTextColor = context.getResources().getColorStateList(R.color.secondary_text_clickable);
        currentRowSubtitleTextColor = context.getResources().getColor(R.color.secondary_text_activated);

        SearchParams.ParamsDescription description = SearchParams.latestAds(context).getDescription();
        // These rows are added after the stored searches, so they always come last: latest ads
        // first, then the saved-searches entry.
        this.savedSearchRows.add(new SavedSearchRow(LATEST_ADS_ID, description.getTitle(), description.getSubtitle(), null));
        this.savedSearchRows.add(new SavedSearchRow(OPEN_SAVED_SEARCHES_ID, context.getString(R.string.my_saved_searches), context.getString(R.string.show_all), null));
    }

    @Override
    public int getCount() {
        return savedSearchRows.size();
    }

    @Override
    public SavedSearchRow getItem(int position) {
        return savedSearchRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the row's own id, so the fixed rows report -1 and -2 rather than their
        // positions.
        return savedSearchRows.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewsHolder views;
        // A recycled view carries its ViewsHolder as its tag, which the ViewsHolder constructor
        // sets.
        if(convertView == null) {
            views = onCreateView(parent);
        } else {
            views = (ViewsHolder) convertView.getTag();
        }
        onBindView(position, views);
        return views.rootView;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private ViewsHolder onCreateView(ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.dropdown_item_two_lines, parent, false);
        ViewsHolder views = new ViewsHolder(rootView);
        return views;
    }

    private void onBindView(int position, ViewsHolder views) {
        SavedSearchRow row = getItem(position);
        views.fillWithSavedSearch(row, position);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any other preference key is ignored.
        if ("search_on_homepage_id".equals(key)) {
            currentSearchId = sharedPreferences.getLong(key, LATEST_ADS_ID);
        }
    }

    private class ViewsHolder {
        private final View rootView;

        private final TextView titleView;
        private final TextView subtitleView;
        private final View iconRightView;

        private ViewsHolder(View rootView) {
            this.rootView = rootView;
            this.rootView.setTag(this);

            titleView = (TextView) rootView.findViewById(R.id.text1);
            subtitleView = (TextView) rootView.findViewById(R.id.text2);
            iconRightView = rootView.findViewById(R.id.iconRight);
        }

        private void fillWithSavedSearch(final SavedSearchRow search, int position) {
            // An empty title or subtitle falls back to the all-ads label.
            titleView.setText(TextUtils.isEmpty(search.title) ? context.getString(R.string.all_ads) : search.title);
            subtitleView.setText(TextUtils.isEmpty(search.subtitle) ? context.getString(R.string.all_ads) : search.subtitle);

            if (search.id == currentSearchId) {
                titleView.setTextColor(currentRowTitleTextColor);
                subtitleView.setTextColor(currentRowSubtitleTextColor);
            } else {
                titleView.setTextColor(regularRowTitleTextColor);
                subtitleView.setTextColor(regularRowSubtitleTextColor);
            }

            // The tag encodes the position; the first row's icon, for example, gets
            // saved_search_icon_0.
            iconRightView.setTag("saved_search_icon_" + position);
            // The two fixed rows have no storage entry to delete, so their icon is hidden.
            boolean isLocalResult = search.id == LATEST_ADS_ID || search.id == OPEN_SAVED_SEARCHES_ID;
            iconRightView.setVisibility(isLocalResult ? View.GONE : View.VISIBLE);
            // The listener is replaced on every bind, so a recycled view always deletes the search
            // it currently shows.
            iconRightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MpApplication.getGaTracker().sendEvent("Homepage", "SavedSearchHomepageRemove", null, null);
                    MpApplication.getStorage().savedSearches().delete(search.id);
                }
            });
        }
    }

}
