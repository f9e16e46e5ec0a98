/*
 * Binds a Features collection into RecyclerView rows, each showing a feature title and a Spinner
 * of that feature's buyable options. Every spinner list starts with a placeholder null entry, so
 * spinner position 0 means "nothing chosen" and position n maps to option n-1. A subclass supplies
 * the current choice per feature through getSelectedOption, which is used to preselect the spinner
 * when a row is bound. User picks flow back out through OnAdFeatureOptionSelectedListener, either
 * as a chosen option or, for the placeholder, as an unselection of the whole feature.
 */
package be.syvirex.m.features;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import be.syvirex.m.R;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.datamodel.Features;
import nl.brisabex.android.utils.PriceUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract only because getSelectedOption must be supplied; the raw RecyclerView.Adapter type is
 * why onBindViewHolder casts the holder back to AdFeatureViews.
 */
abstract class AdFeaturesAdapter extends RecyclerView.Adapter {
    private final Features features;
    private final LayoutInflater layoutInflater;
    /**
     * Handed to every holder on bind, so one listener receives the selection changes of all rows.
     */
    @NotNull private final OnAdFeatureOptionSelectedListener listener;

    AdFeaturesAdapter(Context context, Features features, @NotNull OnAdFeatureOptionSelectedListener listener) {
        this.features = features;
        this.layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; attaching here would
        // add it to the parent twice.
        View itemView = layoutInflater.inflate(R.layout.ad_feature_list_item, parent, false);
        return new AdFeatureViews(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Row position indexes straight into features, which stays in step with getItemCount
        // returning features.size().
        Feature feature = features.get(position);
        AdFeatureViews views = (AdFeatureViews) holder;
        views.fillWithFeature(feature, listener);
    }

    @Override
    public int getItemCount() {
        return features.size();
    }

    /**
     * Null means no option is chosen for this feature, in which case setSelectedOption leaves the
     * spinner untouched.
     */
    @Nullable
    protected abstract Feature.BuyableOption getSelectedOption(Feature feature);

    private class AdFeatureViews extends RecyclerView.ViewHolder {
        private final View rootView;
        private final TextView titleView;
        private final Spinner optionsView;

        AdFeatureViews(View itemView) {
            super(itemView);
            this.rootView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.title);
            optionsView = (Spinner) itemView.findViewById(R.id.options);
        }

        void fillWithFeature(final Feature feature, final OnAdFeatureOptionSelectedListener listener) {
            String titleText = titleView.getResources().getString(feature.getTitleResId());
            titleView.setText(titleText);
            // Tapping the title opens the spinner's dropdown, so the whole row acts as the picker.
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsView.performClick();
                }
            });

            optionsView.setTag(feature.getGroup());
            optionsView.setAdapter(new OptionsAdapter(feature.getBuyableOptions()));
            // Preselection is applied before the listener for this binding is installed below.
            setSelectedOption(feature);
            optionsView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The feature is looked up again by the holder's current adapter position
                    // rather than using the captured feature, so the callback reports whatever row
                    // the holder shows now.
                    Feature selectedFeature = features.get(getAdapterPosition());
                    // Position 0 is the placeholder and yields null; for example position 2 maps
                    // to buyable option index 1.
                    Feature.BuyableOption option = (position == 0) ? null : selectedFeature.getBuyableOptions()
                                                                                           .get(position - 1);

                    if (option == null) {
                        listener.onAdFeatureUnselected(selectedFeature);
                    } else {
                        listener.onAdFeatureOptionSelected(option);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // A feature without options disables both title and spinner, leaving only the
            // placeholder row visible.
            titleView.setEnabled(!feature.getBuyableOptions().isEmpty());
            optionsView.setEnabled(!feature.getBuyableOptions().isEmpty());
        }

        /**
         * Translates the chosen option into a spinner position; indexOf relies on equals, and an
         * option not in the list (-1) leaves the selection unchanged. Example: the option at list
         * index 0 becomes spinner position 1.
         */
        private void setSelectedOption(Feature feature) {
            Feature.BuyableOption selectedOption = getSelectedOption(feature);
            if (selectedOption != null) {
                int indexOfSelectedOption = feature.getBuyableOptions().indexOf(selectedOption);
                if (indexOfSelectedOption != -1) {
                    //The adapter has an extra null item at the beginning
                    optionsView.setSelection(indexOfSelectedOption + 1, false);
                }
            }
        }

        /**
         * Spinner adapter whose list is the feature's options with null inserted at index 0 as the
         * "choose" row.
         */
        private class OptionsAdapter extends BaseAdapter {
            private final List<Feature.BuyableOption> options;
            /**
             * Captured before the placeholder is added, because afterwards the list is never
             * empty.
             */
            private final boolean optionsAreEmpty;

            private OptionsAdapter(List<Feature.BuyableOption> options) {
                optionsAreEmpty = options.isEmpty();

                // Copying first means inserting the placeholder does not alter the feature's own
                // option list.
                this.options = new ArrayList<>(options);
                this.options.add(0, null);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View rowView = layoutInflater.inflate(R.layout.ad_feature_option_list_item, parent, false);

                Feature.BuyableOption option = getItem(position);

                TextView countView = (TextView) rowView.findViewById(R.id.count);
                // The placeholder row shows no count; other rows show the count plus the plural
                // "days" string for that count, e.g. 7 followed by the form chosen for 7.
                countView.setText(
                        option == null
                                ? null
                                : option.getCount() + " " + countView.getResources()
                                                                     .getQuantityString(R.plurals.days, option.getCount()));

                TextView priceView = (TextView) rowView.findViewById(R.id.price);
                // Placeholder row shows the "choose" prompt, other rows the price converted from
                // cents by PriceUtils.
                priceView.setText(option == null
                                          ? priceView.getResources().getText(R.string.feature_option_choose)
                                          : PriceUtils.centsToEuroString(option.getPriceInCents()));
                // Rows are drawn disabled when the feature has no real options.
                priceView.setEnabled(!optionsAreEmpty);
                countView.setEnabled(!optionsAreEmpty);
                return rowView;
            }

            @Override
            public int getCount() {
                return options.size();
            }

            @Override
            public Feature.BuyableOption getItem(int position) {
                return options.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }
        }
    }

    /**
     * Selection reports the option; unselection reports the feature, since no option exists for
     * the placeholder.
     */
    interface OnAdFeatureOptionSelectedListener {
        void onAdFeatureOptionSelected(@NotNull Feature.BuyableOption option);

        void onAdFeatureUnselected(@NotNull Feature feature);
    }
}
