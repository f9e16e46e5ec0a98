/*
 * Lets the user pick the three-level path (afdeling, rubriek, category) of the shared ad from
 * MpDataModel.getSyiAd(). Each list offers suggestions for the next unset level, using the ad
 * title typed in the header field as the query. Typed text is written into the ad title, and the
 * ad's TITLE notifications are copied back into the field, so the two stay equal. Tapping a row
 * fills the first empty level and either fetches the next level or, once a category is set, moves
 * on to the pictures step. Results are held by the ad's items controller, and an event-bus event
 * rebuilds the list when they change.
 */
package be.syvirex.m.fragments.syi;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.activities.SyiActivity;
import be.syvirex.m.controllers.ArcSuggestionsController;
import be.syvirex.m.controllers.MultipageItemsController;
import be.syvirex.m.fragments.list.BaseListFragment;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.util.ArcViewsHolder;
import be.syvirex.m.util.syi.PicturesStep;
import be.syvirex.m.widget.ArcBreadCrumbsView;

import java.util.Observable;
import java.util.Observer;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.ArcNode;
import nl.brisabex.android.datamodel.MpDataModel;

public class SyiSelectArcFragment extends BaseListFragment
        implements ArcBreadCrumbsView.OnArcClickListener,
        View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, Observer {
    protected ArcBreadCrumbsView breadCrumbsView;
    protected View breadCrumbsTileView;
    protected TextView listTitleView;
    protected View noItemsLayout;
    protected TextView noItemsLine2View;
    protected View shadowBelowHeader;
    protected EditText suggestionTextView;
    protected TextView suggestionTitleView;
    private View clearSuggestionTextView;
    private View getArcSuggestionsView;

    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is built by BaseListFragment. Most lookups below are used without a null
        // check, so those ids must exist in that layout.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        clearSuggestionTextView = root.findViewById(R.id.clear_title);

        suggestionTitleView = (TextView)root.findViewById(R.id.arc_suggestions_title);
        listTitleView = (TextView)root.findViewById(R.id.afdelings_title);
        getArcSuggestionsView = root.findViewById(R.id.get_arc_suggestions);
        getArcSuggestionsView.setOnClickListener(this);
        suggestionTextView = (EditText)root.findViewById(R.id.title);
        // The stored title is put into the field before the text watcher is added, so this first
        // fill does not write the title back into the ad.
        if (MpDataModel.getSyiAd() != null)
            suggestionTextView.setText(MpDataModel.getSyiAd().getTitle(MpApplication.getLocale()));
        suggestionTextView.addTextChangedListener(this);
        suggestionTextView.setOnEditorActionListener(this);

        breadCrumbsTileView = root.findViewById(R.id.breadcrumbs_title);
        breadCrumbsView = (ArcBreadCrumbsView)root.findViewById(R.id.breadcrumbs);
        // The breadcrumb view is optional in the layout. Without it, no breadcrumb observer is
        // attached here or removed in onDestroyView.
        if (breadCrumbsView != null)
            breadCrumbsView.setOnArcClickListener(this);

        shadowBelowHeader = root.findViewById(R.id.shadow_below_header);
        noItemsLayout = root.findViewById(R.id.empty_view_block);
        noItemsLine2View = (TextView)root.findViewById(R.id.no_items_line_2);
        // The second empty-state line and the clear button share one listener, which empties the
        // field and fetches again.
        noItemsLine2View.setOnClickListener(clearSuggestionTextListener);
        clearSuggestionTextView.setOnClickListener(clearSuggestionTextListener);

        if (breadCrumbsView != null) {
            addBreadCrumbsObserver();
        }

        updateUiState();

        // A fetch is made only when the controller holds no list at all. A list kept from an
        // earlier view, even an empty one, is shown as it is.
        if (getItemsController().getItems() == null)
            callApi();

        MpApplication.getEventBus().register(this);
        if (MpDataModel.getSyiAd() != null)
            MpDataModel.getSyiAd().addObserver(this);

        return root;
    }

    @Override
    public void onDestroyView() {
        if (breadCrumbsView != null) {
            deleteBreadCrumbsObserver();
        }
        MpApplication.getEventBus().unregister(this);
        if (MpDataModel.getSyiAd() != null)
            MpDataModel.getSyiAd().deleteObserver(this);

        super.onDestroyView();
    }

    /**
     * Scopes the request by the levels chosen so far. For example, with nothing chosen both
     * afdeling and rubriek are null and the top level is requested. The items controller must be
     * an ArcSuggestionsController for the cast.
     */
    protected void callApi() {
        SyiAd ad = MpDataModel.getSyiAd();
        String q = getSuggestionQuery();

        ((ArcSuggestionsController)getItemsController()).requestSuggestions(ad.getAfdeling(), ad.getRubriek(), q);
    }

    /**
     * The event bus registered in onCreateView calls this when suggestion results change, and the
     * list is rebuilt.
     */
    public void onEvent(ArcSuggestionsController.ArcSuggestionsInvalidatedEvent event) {
        notifyDataSetChanged();
    }

    @Override
    protected ListAdapter newAdapter() {
        return new ArcAdapter();
    }

    protected class ArcAdapter extends BaseAdapter {
        private final LayoutInflater inflater = LayoutInflater.from(getActivity());

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View root = convertView;
            ArcViewsHolder vh;

            if (root == null) {
                root = inflater.inflate(R.layout.arc_node_list_item, parent, false);
                vh = new ArcViewsHolder(root);
                root.setTag(vh);
            } else {
                vh = (ArcViewsHolder)root.getTag();
            }

            vh.fillWithSuggestion(getItem(position));

            return root;
        }

        @Override
        public int getCount() {
            // A null list, for example after a breadcrumb tap has set it to null, counts as zero
            // rows.
            return getItemsController().getItems() == null ? 0 : getItemsController().getItems().size();
        }

        @Override
        public ArcNode getItem(int i) {
            return getItemsController().getItems().get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }
    }

    @Override
    protected int getMenuForActionMode() {
        return -1;
    }

    @Override
    protected MultipageItemsController<ArcNode> getItemsController() {
        // The controller belongs to the ad rather than to this fragment, so loaded suggestions
        // outlive the view.
        return MpDataModel.getSyiAd().getArcNodesController();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onItemClick(int position) {
        // The tapped node fills the first unset level. With afdeling set and rubriek null, it
        // becomes the rubriek and callApi fetches under it. With both upper levels set, it becomes
        // the category, which ends this step.
        ArcNode arcNode = (ArcNode)getListView().getAdapter().getItem(position);
        SyiAd ad = MpDataModel.getSyiAd();

        if (ad.getAfdeling() == null) {
            ad.setAfdeling(arcNode);
        } else if (ad.getRubriek() == null) {
            ad.setRubriek(arcNode);
        } else {
            ad.setCategory(arcNode);
        }

        if (ad.getCategory() == null)
            callApi();
        else {
            ((SyiActivity)getActivity()).gotoStep(new PicturesStep());
        }
    }

    @Override
    public void onClick(View v) {
        MpApplication.hideKeyboard(getActivity().getWindow());
        callApi();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action, whatever its id, is treated as a tap on the suggestions button and is
        // reported as handled.
        onClick(getArcSuggestionsView);
        return true;
    }

    @Override
    public void onAfdelingClick() {
        // Clearing the afdeling also clears the lower levels, the list and the loaded properties,
        // because all of them depend on it. The callApi that follows then fetches the top level.
        MpDataModel.getSyiAd().setAfdeling(null);
        MpDataModel.getSyiAd().setRubriek(null);
        MpDataModel.getSyiAd().setCategory(null);
        MpDataModel.getSyiAd().getArcNodesController().setItems(null);
        MpDataModel.getSyiAd().setProperties(null);

        callApi();
    }

    @Override
    public void onRubriekClick() {
        MpDataModel.getSyiAd().setRubriek(null);
        MpDataModel.getSyiAd().setCategory(null);
        MpDataModel.getSyiAd().getArcNodesController().setItems(null);
        MpDataModel.getSyiAd().setProperties(null);

        callApi();
    }

    @Override
    public void onCategoryClick() {
        MpDataModel.getSyiAd().setCategory(null);
        MpDataModel.getSyiAd().getArcNodesController().setItems(null);
        MpDataModel.getSyiAd().setProperties(null);

        callApi();
    }

    protected void onSuggestionTextChanged(String userInput) {
        // Writing the title notifies the ad's observers, including update below, which finds the
        // field already equal and leaves it alone.
        MpDataModel.getSyiAd().setTitle(MpApplication.getLocale(), userInput);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_syi_suggest_arc;
    }

    private Observer breadCrumbsObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            // Reacts to every notification from the ad, whatever part is passed, and rewrites all
            // three crumbs. A null level clears its crumb.
            SyiAd ad = (SyiAd)observable;
            if (ad.getAfdeling() != null) {
                breadCrumbsView.setAfdeling(ad.getAfdeling().title);
            } else {
                breadCrumbsView.setAfdeling(null);
            }

            if (ad.getRubriek() != null) {
                breadCrumbsView.setRubriek(ad.getRubriek().title);
            } else {
                breadCrumbsView.setRubriek(null);
            }

            if (ad.getCategory() != null) {
                breadCrumbsView.setCategory(ad.getCategory().title);
            } else {
                breadCrumbsView.setCategory(null);
            }

            if (ad.getAfdeling() == null && ad.getRubriek() == null && ad.getCategory() == null) {
                breadCrumbsTileView.setVisibility(View.GONE);
                breadCrumbsView.setVisibility(View.GONE);
            } else {
                breadCrumbsTileView.setVisibility(View.VISIBLE);
                breadCrumbsView.setVisibility(View.VISIBLE);
            }
        }
    };

    protected void addBreadCrumbsObserver() {
        SyiAd syiAd = MpDataModel.getSyiAd();
        syiAd.addObserver(breadCrumbsObserver);
        // Observable reports only later changes, so one call is made by hand to show the current
        // path at once.
        breadCrumbsObserver.update(syiAd, null);
    }

    protected void deleteBreadCrumbsObserver() {
        MpDataModel.getSyiAd().deleteObserver(breadCrumbsObserver);
    }


    @Override
    protected void updateUiState() {
        super.updateUiState();

        updateBlockTitles();
        updateClearSuggestionTextViewState();
    }

    @Override
    protected void putUiToEmptyState() {
        super.putUiToEmptyState();

        // The second line names the level to pick by hand, as chosen in getNoItemsLine2Text.
        noItemsLayout.setVisibility(View.VISIBLE);
        noItemsLine2View.setVisibility(View.VISIBLE);
        noItemsLine2View.setText(getNoItemsLine2Text());

        shadowBelowHeader.setVisibility(View.VISIBLE);
    }

    @Override
    protected void putUiToContentState() {
        super.putUiToContentState();

        noItemsLayout.setVisibility(View.GONE);
        shadowBelowHeader.setVisibility(View.GONE);
    }

    @Override
    protected void putUiToWaitingState() {
        super.putUiToWaitingState();

        noItemsLayout.setVisibility(View.GONE);
        shadowBelowHeader.setVisibility(View.VISIBLE);
    }

    @Override
    protected void putUiToErrorState(int resourceId) {
        super.putUiToErrorState(resourceId);

        noItemsLine2View.setVisibility(View.GONE);
    }

    @Override
    public void notifyDataSetChanged() {
        // A fresh adapter is set every time before the base handling runs. The heading is
        // recomputed afterwards because the query or the level may have changed.
        getListView().setAdapter(newAdapter());
        super.notifyDataSetChanged();

        updateBlockTitles();
    }

    protected void updateBlockTitles() {
        if (TextUtils.isEmpty(getSuggestionQuery())) {
            listTitleView.setText(getBlockTitleForManualSelection());
        } else {
            listTitleView.setText(getBlockTitleForSuggestion());
        }
    }

    protected int getBlockTitleForSuggestion() {
        SyiAd ad = MpDataModel.getSyiAd();

        // Chooses by the first unset level. For example, afdeling set and rubriek null gives
        // or_pick_suggested_rubriek; any ad with both upper levels set gets the category text.
        return ad.getAfdeling() == null
                ? R.string.or_pick_suggested_afdeling
                : ad.getRubriek() == null
                    ? R.string.or_pick_suggested_rubriek
                    : R.string.or_pick_suggested_category;
    }

    protected int getBlockTitleForManualSelection() {
        SyiAd ad = MpDataModel.getSyiAd();

        return ad.getAfdeling() == null
                ? R.string.or_pick_afdeling_manually
                : ad.getRubriek() == null
                    ? R.string.or_pick_rubriek_manually
                    : R.string.or_pick_category_manually;
    }

    protected int getNoItemsLine2Text() {
        SyiAd ad = MpDataModel.getSyiAd();

        return ad.getAfdeling() == null
                ? R.string.no_suggestions_pick_afdeling
                : ad.getRubriek() == null
                    ? R.string.no_suggestions_pick_rubiek
                    : R.string.no_suggestions_pick_category;
    }

    private View.OnClickListener clearSuggestionTextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing the field fires onTextChanged with an empty string, which stores an empty
            // title before callApi runs, so the fetch has no query.
            suggestionTextView.setText(null);
            callApi();
        }
    };

    private void updateClearSuggestionTextViewState() {
        String title = suggestionTextView.getText().toString();

        if (TextUtils.isEmpty(title))
            clearSuggestionTextView.setVisibility(View.GONE);
        else
            clearSuggestionTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        onSuggestionTextChanged(charSequence.toString());

        this.updateClearSuggestionTextViewState();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    protected String getSuggestionQuery() {
        return MpDataModel.getSyiAd().getTitle(MpApplication.getLocale());
    }

    @Override
    public void update(Observable observable, Object o) {
        // Only title changes are mirrored. A null title compares as an empty string, and the field
        // is set only when it differs, which keeps the text watcher and this observer from
        // triggering each other without end.
        if (o == SyiAd.Part.TITLE) {
            String ourTitle = MpDataModel.getSyiAd().getTitle(MpApplication.getLocale());
            if (ourTitle == null) ourTitle = "";

            String theirTitle = suggestionTextView.getText().toString();

            if (!ourTitle.equals(theirTitle)) {
                suggestionTextView.setText(ourTitle);
            }
        }
    }
}
