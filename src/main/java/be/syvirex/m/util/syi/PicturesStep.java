/*
 * Wizard step for the pictures screen with the single widget pictures_widget; it is VALID once
 * that widget has been visited and NEUTRAL before, never INVALID.
 */
package be.syvirex.m.util.syi;

import android.support.v4.app.Fragment;

import be.syvirex.m.fragments.syi.SyiPicturesFragment;

import java.util.Arrays;
import java.util.List;

import nl.brisabex.android.datamodel.MpDataModel;

import org.jetbrains.annotations.NotNull;

public class PicturesStep extends SyiSteps.Step {

    @Override
    public Class<? extends Fragment> fragment() {
        return SyiPicturesFragment.class;
    }

    @Override
    public State getState() {
        boolean isVisited = MpDataModel.getSyiSteps().isWidgetVisited("pictures_widget");
        return isVisited ? State.VALID : State.NEUTRAL;
    }

    @NotNull
    @Override
    public List<String> getWidgetIds() {
        return Arrays.asList("pictures_widget");
    }

}
