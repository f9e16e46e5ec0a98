/*
 * Provides a shared layout for SYI step fragments: a content container, a progress bar and an
 * empty view, of which exactly one is shown. On view creation the subclass inflates its own
 * content via getContentView, it is added to the container, and getUiState then picks which of the
 * three views is visible. Tapping the empty view asks the hosting SyiActivity to go to an ArcStep.
 * Subclasses reach the ad being edited through getSyiAd, which reads it from MpDataModel.
 */
package be.syvirex.m.fragments.syi;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.syvirex.m.R;
import be.syvirex.m.activities.SyiActivity;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.util.syi.ArcStep;

import nl.brisabex.android.datamodel.MpDataModel;

/**
 * Abstract base class to provide basic ui functionality for SYI fragments.
 */
public abstract class BaseSyiFragment extends Fragment {
    /**
     * The three visibility states; updateUiState gives CONTENT and WAITING their own layouts and
     * sends anything else to the empty layout.
     */
    public enum UiState {
        EMPTY, WAITING, CONTENT
    }

    private View progressBarView;
    private View emptyView;
    private ViewGroup contentContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_syi_base, container, false);

        contentContainer = (ViewGroup) rootView.findViewById(R.id.content_container);
        progressBarView = rootView.findViewById(R.id.progress_bar);
        emptyView = rootView.findViewById(R.id.select_arc_first);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSyiActivity().gotoStep(new ArcStep());
            }
        });

        // The container is passed only as a reference; the returned view is attached by addView
        // below, so it must not already have a parent, or addView throws.
        View contentView = getContentView(inflater, contentContainer);

        contentContainer.addView(contentView);
        // Runs after the content is attached and all three views are bound, because every putUiTo
        // method sets the visibility of all three; within this class the state is read only here,
        // at view creation.
        updateUiState();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    private void updateUiState() {
        UiState uiState = getUiState();

        switch (uiState) {
            case CONTENT:
                putUiToContentState();
                break;
            case WAITING:
                putUiToWaitingState();
                break;
            default:
                putUiToEmptyState();
                break;
        }
    }

    protected void putUiToContentState() {
        contentContainer.setVisibility(View.VISIBLE);
        progressBarView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void putUiToWaitingState() {
        contentContainer.setVisibility(View.GONE);
        progressBarView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    private void putUiToEmptyState() {
        contentContainer.setVisibility(View.GONE);
        progressBarView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Yields null when the fragment is detached (getActivity returns null) or hosted by another
     * activity type, so callers must check before use.
     */
    protected SyiActivity getSyiActivity() {
        FragmentActivity syiActivity = getActivity();
        if (syiActivity instanceof SyiActivity) {
            syiActivity = (SyiActivity) syiActivity;
        } else {
            syiActivity = null;
        }

        return (SyiActivity) syiActivity;
    }

    @Nullable
    protected SyiAd getSyiAd() {
        return MpDataModel.getSyiAd();
    }

    protected abstract View getContentView(LayoutInflater inflater, ViewGroup container);

    protected abstract UiState getUiState();
}
