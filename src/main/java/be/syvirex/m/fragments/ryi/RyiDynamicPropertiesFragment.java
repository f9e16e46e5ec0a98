/*
 * Reuses the dynamic properties screen for ad editing, but never scrolls down when the alternate
 * language is switched.
 */
package be.syvirex.m.fragments.ryi;

import be.syvirex.m.fragments.syi.SyiDynamicPropertiesFragment;

public class RyiDynamicPropertiesFragment extends SyiDynamicPropertiesFragment {

    @Override
    protected boolean shouldScrollDownWhenAltLanguageSwitched() {
        return false;
    }
}
