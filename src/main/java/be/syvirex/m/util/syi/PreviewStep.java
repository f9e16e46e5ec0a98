/*
 * Wizard step for the preview screen with no widgets, whose state comes from an optional validator
 * passed in by its creator. Without a validator it stays NEUTRAL.
 */
package be.syvirex.m.util.syi;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import be.syvirex.m.fragments.vip.SyiPreviewFragment;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PreviewStep extends SyiSteps.Step {

    /**
     * Lets the creator decide the preview state; getState passes this step in.
     */
    public interface PreviewStepValidator {
        State getState(PreviewStep step);
    }

    @Nullable
    private final PreviewStepValidator stepValidator;

    public PreviewStep(@Nullable PreviewStepValidator stepValidator) {
        this.stepValidator = stepValidator;
    }

    @Override
    public Class<? extends Fragment> fragment() {
        return SyiPreviewFragment.class;
    }

    @Override
    public State getState() {
        return this.stepValidator != null ? this.stepValidator.getState(this) : State.NEUTRAL;
    }

    @NotNull
    @Override
    public List<String> getWidgetIds() {
        return Collections.emptyList();
    }

}
