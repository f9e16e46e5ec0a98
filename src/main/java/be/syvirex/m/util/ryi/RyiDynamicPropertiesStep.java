/*
 * Reuses the base dynamic properties step but shows RyiDynamicPropertiesFragment for it.
 */
package be.syvirex.m.util.ryi;

import android.support.v4.app.Fragment;

import be.syvirex.m.fragments.ryi.RyiDynamicPropertiesFragment;
import be.syvirex.m.util.syi.DynamicPropertiesStep;

public class RyiDynamicPropertiesStep extends DynamicPropertiesStep {

    @Override
    public Class<? extends Fragment> fragment() {
        return RyiDynamicPropertiesFragment.class;
    }
}
