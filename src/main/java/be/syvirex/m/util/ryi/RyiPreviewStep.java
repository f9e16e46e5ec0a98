/*
 * Wraps an existing step in the preview slot. It shows RyiPreviewFragment, takes its state from
 * the wrapped step and passes each visited change to both itself and the wrapped step.
 */
package be.syvirex.m.util.ryi;

import android.support.v4.app.Fragment;

import be.syvirex.m.fragments.ryi.RyiPreviewFragment;
import be.syvirex.m.util.syi.PreviewStep;
import be.syvirex.m.util.syi.SyiSteps;

public class RyiPreviewStep extends PreviewStep {

    private final SyiSteps.Step delegate;

    public RyiPreviewStep(SyiSteps.Step step) {
        super(null);
        this.delegate = step;
    }

    @Override
    public void setVisited(boolean visited) {
        super.setVisited(visited);
        delegate.setVisited(visited);
    }

    @Override
    public SyiSteps.Step.State getState() {
        return delegate.getState();
    }

    @Override
    public Class<? extends Fragment> fragment() {
        return RyiPreviewFragment.class;
    }
}
