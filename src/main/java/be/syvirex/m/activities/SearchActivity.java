/*
 * Search screen that shows suggestions for the typed query and starts a results search. Each text
 * change clears the list and asks a SearchSuggestionsController for suggestions on the trimmed
 * query. Its reply comes back over the event bus and is shown only if it still matches what is
 * typed. Picking a row, or pressing the editor action, builds SearchParams and opens
 * SearchResultsActivity. An optional header switch stores one or two refine search languages in
 * settings, and onResume reads them back. The activity and the controller are registered on the
 * event bus in onCreate and unregistered in onDestroy.
 */
package be.syvirex.m.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.controllers.SearchSuggestionsController;
import be.syvirex.m.db.SearchTerms;
import be.syvirex.m.model.SearchSuggestion;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchResultsActivity;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.ArcNode;
import nl.brisabex.android.capi.CategoryLevel;
import nl.brisabex.android.datamodel.SearchRefineLanguage;
import nl.brisabex.android.utils.MpUiTextUtils;

import org.jetbrains.annotations.NotNull;

public class SearchActivity extends ShBaseDrawerActivity implements TextWatcher, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, View.OnClickListener {

    private ListView searchTermHistoryView;
    private TextView searchQueryView;
    private View clearSearchQueryView;
    private Switch dualLangSwitch;

    /**
     * Converts the 48 dp row height into pixels in heightOfHistoryView.
     */
    private float screenDensity;
    /**
     * Set once from the app config; it decides both whether the switch header is added and whether
     * the slide-in height counts an extra row.
     */
    private boolean dualLangSwitchShouldBeVisible;

    /**
     * Its results come back as SearchSuggestionsReceived events handled by onEvent.
     */
    private SearchSuggestionsController suggestionsController = new SearchSuggestionsController();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        screenDensity = MpApplication.getDeviceInfo().screenDensity(this);
        dualLangSwitchShouldBeVisible = MpApplication.config().isMainApp();

        findViewById(R.id.toolbar).setVisibility(View.GONE);

        searchTermHistoryView = (ListView) findViewById(R.id.search_term_history);
        searchQueryView = (TextView) findViewById(R.id.search_query);

        View shadow = getLayoutInflater().inflate(R.layout.shadow_horizontal, searchTermHistoryView, false);
        // Added as a footer that cannot be selected, so taps on the shadow produce no item click.
        searchTermHistoryView.addFooterView(shadow, null, false);

        // Inflated even when the header is not added, because dualLangSwitch is used without a
        // check in onCreate and updateDualLangSwitch.
        View dualLangSwitchBlock = getLayoutInflater().inflate(R.layout.widget_dual_lang_search, searchTermHistoryView, false);
        dualLangSwitch = (Switch) dualLangSwitchBlock.findViewById(R.id.dual_lang_switch);
        if(dualLangSwitchShouldBeVisible) {
            searchTermHistoryView.addHeaderView(dualLangSwitchBlock, null, false);
        }
        // A negative offset marks the list as not yet shown: onEvent animates it in only while
        // translationY is below 0, and the animation ends at 0, so the slide-in runs once.
        searchTermHistoryView.setTranslationY(-1f);
        searchTermHistoryView.setOnItemClickListener(this);
        searchQueryView.addTextChangedListener(this);
        searchQueryView.setOnEditorActionListener(this);
        dualLangSwitch.setOnCheckedChangeListener(onDualLangSwitchCheckedChangeListener);

        clearSearchQueryView = findViewById(R.id.search_query_clear);
        clearSearchQueryView.setOnClickListener(this);
        findViewById(R.id.up).setOnClickListener(this);

        MpApplication.getEventBus().register(suggestionsController);
        MpApplication.getEventBus().register(this);
    }


    private void updateDualLangSwitch() {
        ArrayList<SearchRefineLanguage> searchLanguages = MpApplication.getSettings().getRefineSearchLanguages();
        // more than one refine search language means the dual language switch is on
        boolean dualLanguage = searchLanguages.size() > 1;
        // The change listener is already attached, so when this call changes the checked state it
        // also runs the listener, which writes the languages back to settings.
        dualLangSwitch.setChecked(dualLanguage);
    }

    @Override
    public void onEnterAnimationCompleteCompat() {
        // First suggestion request, made once the enter animation has finished; after that, text
        // changes trigger requests.
        suggestionsController.requestSuggestions(getSearchTerm());
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateDualLangSwitch();
        showKeyboardDelayed();
    }

    private CompoundButton.OnCheckedChangeListener onDualLangSwitchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            String currentAppLanguage = getString(R.string.locale_language);
            List<SearchRefineLanguage> languages = new ArrayList<SearchRefineLanguage>();
            // The list always starts with the app language and gains the alternative language only
            // when checked, so it has one or two entries, matching the size > 1 test in
            // updateDualLangSwitch.
            languages.add(SearchRefineLanguage.byCode(currentAppLanguage));

            //if the dualLangSwitch is checked on SearchActivity
            if (isChecked) {
                String altLocaleLanguage = getString(R.string.alt_localeLanguage);
                languages.add(SearchRefineLanguage.byCode(altLocaleLanguage));
            }

            MpApplication.getSettings().putRefineSearchLanguages(languages);
        }
    };

    public void onEvent(SearchSuggestionsController.SearchSuggestionsReceived event) {
        // Replies for an older query are dropped: a reply for "bik" that arrives after the field
        // reads "bike" is ignored.
        if (getSearchTerm().equals(event.searchTerm)) {
            searchTermHistoryView.setAdapter(new SearchSuggestionsAdapter(event.suggestions));
            if (searchTermHistoryView.getTranslationY() < 0) {
                // Animates only the first time results arrive, while the list still holds its
                // negative starting offset.
                animateHistoryViewIn(event.suggestions.size());
            }
        }
    }

    private void animateHistoryViewIn(int size) {
        searchTermHistoryView.setPivotY(0);
        // Starts the list one full list height above its place and slides it down to 0. With 5
        // suggestions, the switch visible and density 2, that is (5+1)*48*2 = 576 px.
        searchTermHistoryView.setTranslationY(-heightOfHistoryView(size));
        searchTermHistoryView.animate()
                .setInterpolator(new AccelerateInterpolator(1))
                .translationY(0)
                .start();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSuggestions();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses parent.getAdapter() because, with a header and a footer, ListView wraps the
        // adapter, and the wrapper maps positions past the header.
        SearchSuggestion suggestion = (SearchSuggestion) parent.getAdapter().getItem(position);
        searchQueryView.setText(suggestion.search_query);
        // Puts the cursor at the end of the inserted query.
        Selection.setSelection(searchQueryView.getEditableText(), suggestion.search_query.length());
        showSearchResults(suggestion);
    }

    private void showSearchResults(SearchSuggestion suggestion) {
        SearchParams params = new SearchParams(suggestion.search_query);
        // Suggestions without a category path run as a plain text search.
        if (suggestion.arc != null && suggestion.arc.length > 0) {
            params.setCategoryLevel(buildCategoryLevel(suggestion));
        }
        Intent searchResults = new Intent(this, SearchResultsActivity.class);
        searchResults.putExtra("search_params", params);
        startActivity(searchResults);

        MpApplication.getGaTracker().sendEvent(getGaScreenName(), "PerformSearch", suggestion.search_query, null);
    }

    /**
     * Starts from an empty root level and wraps the level built so far with each arc section in
     * order. Arc [Cars, BMW] gives a BMW level built on a Cars level, which is built on the root.
     */
    private CategoryLevel buildCategoryLevel(SearchSuggestion suggestion) {
        CategoryLevel currentLevel = new CategoryLevel();
        for (int i = 0; i < suggestion.arc.length; i++) {
            SearchSuggestion.ArcSection nextSection = suggestion.arc[i];
            currentLevel = new CategoryLevel(currentLevel, new ArcNode(nextSection.title, nextSection.about, nextSection.static_id, null));
        }
        return currentLevel;
    }

    private void showSearchResults(String searchTerm) {
        // Free text takes the same path as a picked suggestion, including the analytics event.
        showSearchResults(new SearchSuggestion(searchTerm));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The event is null when the soft keyboard's action fires; for a hardware Enter only the
        // key-down starts the search, so the key-up does not start a second one.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            String searchTerm = searchQueryView.getText().toString();
            showSearchResults(searchTerm);
            return true;
        }
        return false;
    }

    /**
     * Called on the main thread when the stored search terms change, so the shown suggestions are
     * requested again.
     */
    public void onEventMainThread(SearchTerms.InvalidatedEvent event) {
        updateSuggestions();
    }

    private void updateSuggestions() {
        if(searchTermHistoryView != null) {
            // Clears the list at once so that rows for the previous query do not stay visible
            // until the matching reply arrives.
            searchTermHistoryView.setAdapter(null);
            suggestionsController.requestSuggestions(getSearchTerm());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_query_clear:
                searchQueryView.setText(null);
                break;

            case R.id.up:
                // Reverses the activity transition where the platform supports it, and otherwise
                // just finishes.
                ActivityCompat.finishAfterTransition(this);
                break;
        }
    }

    private void showKeyboardDelayed() {
        // Focus and the keyboard come one second after each resume.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                searchQueryView.requestFocus();
                MpApplication.showKeyboard(searchQueryView);
            }
        }, 1000);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.search);
    }

    @Override
    protected boolean isReplaceUpNavigation() {
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button shows only while the field holds text.
        clearSearchQueryView.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
    }

    /**
     * A new adapter is made for each accepted reply, so each one wraps a single reply's list.
     */
    private class SearchSuggestionsAdapter extends BaseAdapter {

        @NotNull
        private List<SearchSuggestion> suggestions;

        public SearchSuggestionsAdapter(@NonNull List<SearchSuggestion> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public int getCount() {
            return suggestions.size();
        }

        @Override
        public SearchSuggestion getItem(int position) {
            return suggestions.get(position);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder views;
            // Rows are recycled: a new view stores its ViewHolder as its tag, and a reused view
            // reads the holder back.
            if (convertView == null) {
                View rootView = getLayoutInflater().inflate(R.layout.two_lines_two_icons_item, parent, false);
                views = new ViewHolder(rootView);
                rootView.setTag(views);
            } else {
                views = (ViewHolder) convertView.getTag();
            }

            views.fillWithSuggestion(position);

            return views.rootView;
        }

        private class ViewHolder {
            private final View rootView;

            private final TextView searchTermView;
            private final TextView arcView;
            private final View editSearchTermView;
            private final ImageView leftIcon;

            private ViewHolder(View rootView) {
                this.rootView = rootView;

                searchTermView = (TextView) rootView.findViewById(R.id.line_1);
                arcView = (TextView) rootView.findViewById(R.id.line_2);
                editSearchTermView = rootView.findViewById(R.id.right_icon);
                leftIcon = (ImageView) rootView.findViewById(R.id.left_icon);
            }

            private void fillWithSuggestion(int position) {
                SearchSuggestion suggestion = getItem(position);

                // Visibility is set in both branches because a recycled row may still show the arc
                // line from an earlier arc suggestion.
                if (suggestion.type == SearchSuggestion.Type.ARC_SUGGESTION) {
                    fillArcView(suggestion);
                    arcView.setVisibility(View.VISIBLE);
                } else {
                    arcView.setVisibility(View.GONE);
                }

                // HISTORY rows get the history icon; every other type gets the search icon.
                leftIcon.setImageResource(suggestion.type == SearchSuggestion.Type.HISTORY ? R.drawable.ic_search_term_history : R.drawable.ic_search_term_search);

                fillSearchTermView(suggestion);
                setupEditSearchTermView(position);
            }

            private void fillSearchTermView(SearchSuggestion suggestion) {
                // Bolds each place where the current trimmed query occurs in the suggestion.
                searchTermView.setText(MpUiTextUtils.boldAllSubStrings(suggestion.search_query, getSearchTerm()));
            }

            private void fillArcView(SearchSuggestion suggestion) {
                // Arc titles Cars and BMW build "Cars > BMW > "; the three deletes below strip the
                // last three characters, leaving "Cars > BMW".
                StringBuilder arcText = new StringBuilder();
                for (SearchSuggestion.ArcSection section : suggestion.arc) {
                    arcText.append(section.title).append(" > ");
                }

                //delete trailing " > "
                arcText.deleteCharAt(arcText.length() - 1);
                arcText.deleteCharAt(arcText.length() - 1);
                arcText.deleteCharAt(arcText.length() - 1);

                arcView.setText(MpUiTextUtils.boldAllSubStrings(arcText.toString(), getSearchTerm()));
            }

            private void setupEditSearchTermView(final int position) {
                editSearchTermView.setTag(String.valueOf(position));
                // A focusable child in a ListView row stops the row from receiving item clicks, so
                // the icon is made non-focusable.
                editSearchTermView.setFocusable(false);
                editSearchTermView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Copies the suggestion into the field without searching; the text change
                        // then fetches suggestions for it through onTextChanged.
                        String searchTerm = getItem(position).search_query;
                        searchQueryView.setText(searchTerm);
                        Selection.setSelection(searchQueryView.getEditableText(), searchTerm.length());
                    }
                });
            }
        }

    }

    private int heightOfHistoryView(int numOfHistoryItems) {
        // The pre-increment adds one row for the switch header. For example, 3 items with the
        // header at density 1.5 give 4*48*1.5 = 288 px.
        return Math.round((dualLangSwitchShouldBeVisible ? ++numOfHistoryItems : numOfHistoryItems ) * 48 * screenDensity);
    }
    
    @Override
    protected void onDestroy() {
        // Unregisters both subscribers that were registered in onCreate.
        MpApplication.getEventBus().unregister(suggestionsController);
        MpApplication.getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    @NotNull
    protected String getGaScreenName() {
        return "Search";
    }

    @NonNull
    private String getSearchTerm() {
        // Trimmed, so that requests, matching replies and bolding all use the same text; the
        // editor action search reads the field without trimming.
        return searchQueryView.getText().toString().trim();
    }

}
