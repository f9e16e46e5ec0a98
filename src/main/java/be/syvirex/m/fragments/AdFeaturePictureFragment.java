/*
 * Shows one ad Feature as a page with its title, description and picture, all taken from the
 * resources of the Feature's Group. The Feature arrives through the fragment arguments set by
 * forFeature and is read back in onCreate, which fails fast if it is absent. For the OMHOOG group,
 * the description becomes a clickable call prompt that posts a StartTopUpCallRequestEvent on the
 * app event bus.
 */
package be.syvirex.m.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.features.Feature;
import be.syvirex.m.widget.AdFeaturesPicturesView;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.utils.MpUiTextUtils;

public class AdFeaturePictureFragment extends Fragment {

    private static final String EXTRA_FEATURE = "feature";
    private TextView titleView;
    private TextView descriptionView;
    private ImageView pictureView;
    private Feature feature;

    /**
     * Attached to the clickable text span. It only posts the event, leaving the response to
     * whatever is registered on the bus.
     */
    private View.OnClickListener startTopUpCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MpApplication.getEventBus().post(new AdFeaturesPicturesView.StartTopUpCallRequestEvent());
        }
    };

    /**
     * The Feature goes into the arguments Bundle as a Serializable, so it is restored with the
     * fragment when the system recreates it.
     */
    public static AdFeaturePictureFragment forFeature(Feature feature) {
        AdFeaturePictureFragment fragment = new AdFeaturePictureFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_FEATURE, feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feature = (Feature) getArguments().getSerializable(EXTRA_FEATURE);
        if (feature == null) {
            throw new IllegalArgumentException("Feature not found in arguments");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_ad_feature_picture, container, false);

        titleView = (TextView) rootView.findViewById(R.id.title);
        descriptionView = (TextView) rootView.findViewById(R.id.description);
        pictureView = (ImageView) rootView.findViewById(R.id.image);


        titleView.setText(feature.getTitleResId());
        descriptionView.setText(feature.getDescriptionResId());
        pictureView.setImageResource(feature.getPictureResId());

        // Runs after the plain setText and replaces that text with the clickable version; the call
        // icon goes on the start side of the description.
        if (feature.getGroup() == Feature.Group.OMHOOG) {
            makeDescriptionClickable();
            descriptionView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_call_branded_24dp, 0, 0, 0);
        }

        // The tag is the group's API id plus "_desc", for example "omhoogplaatsen_desc", or
        // "unknown_desc" for the fallback group.
        descriptionView.setTag(feature.getApiId() + "_desc");

        return rootView;
    }

    /**
     * The whole description string is passed both as the text and as its clickable part, so
     * tapping anywhere in the description triggers the top-up call listener.
     */
    private void makeDescriptionClickable() {
        MpUiTextUtils.setTextWithClickableSubstring(descriptionView,
                getString(feature.getDescriptionResId()),
                getString(feature.getDescriptionResId()),
                startTopUpCallListener);
    }

}
