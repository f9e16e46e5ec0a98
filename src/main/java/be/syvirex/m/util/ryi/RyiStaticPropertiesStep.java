/*
 * Reuses the base static properties step but shows RyiStaticPropertiesFragment for it.
 */
package be.syvirex.m.util.ryi;

import android.support.v4.app.Fragment;

import be.syvirex.m.fragments.ryi.RyiStaticPropertiesFragment;
import be.syvirex.m.util.syi.StaticPropertiesStep;

public class RyiStaticPropertiesStep extends StaticPropertiesStep {

    @Override
    public Class<? extends Fragment> fragment() {
        return RyiStaticPropertiesFragment.class;
    }
}
