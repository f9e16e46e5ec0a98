/*
 * Shows one image, given by URL in the arguments, in a zoomable PhotoView on a black background.
 * The image loads in the background through the app's image manager, with a placeholder drawable
 * while it loads. A load error is logged when warnings are enabled and otherwise ignored, so the
 * view is still returned. Each zoom change posts a PictureZoomLevelChangedEvent with the new scale
 * to the app event bus.
 */
package be.syvirex.m.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Fragment that shows a single zoomable image in a {@link PhotoView}.
 */

public class VipImageFragment extends Fragment implements PhotoViewAttacher.OnZoomChangedListener {

    /**
     * Argument key that newInstance writes and onCreate reads.
     */
    private static final String URL = "url";

    String imageUrl;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param url Image url.
     * @return A new instance of fragment VipImageFragment.
     */
    public static VipImageFragment newInstance(String url) {
        VipImageFragment fragment = new VipImageFragment();
        Bundle args = new Bundle();
        args.putString(URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    public VipImageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imageUrl = getArguments().getString(URL);
        } else {
            // Without arguments, imageUrl is set to a non-null string instead of staying null.
            imageUrl = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context c = getActivity();
        // getActivity can return null, so the application context is used as a fallback for
        // building the view.
        if (c == null) {
            c = MpApplication.getAppContext();
        }

        PhotoView photoView = new PhotoView(c);
        photoView.setBackgroundColor(getResources().getColor(R.color.black));

        photoView.setOnZoomChangeListener(this);

        // Any exception from starting the load is caught, so the fragment still shows the empty
        // black view.
        try {
            MpApplication.getInstance().getImageManager()
                    .loadBitmapInBackground(imageUrl, photoView, R.drawable.imageloading_onblack);
        } catch (Exception e) {
            if (MpApplication.LOGGING_WARN_LEVEL_ENABLED) {
                Log.w("TWH", VipImageFragment.class.getSimpleName()
                        + ": Unable to load thumb image " + imageUrl + ". Ignoring...", e);
            }
        }
        return photoView;
    }

    @Override
    public void onZoomChanged(float scale) {
        // Posts on every scale change, so subscribers see each step of a zoom gesture.
        MpApplication.getEventBus().post(new PictureZoomLevelChangedEvent(scale));
    }

    /**
     * Carries the zoom scale as a final field, so receivers cannot change it.
     */
    public static class PictureZoomLevelChangedEvent {
        public final float level;

        public PictureZoomLevelChangedEvent(float level) {
            this.level = level;
        }
    }
}
