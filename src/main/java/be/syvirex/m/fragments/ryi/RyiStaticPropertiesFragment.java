/*
 * Static-properties step for ad editing, which keeps all of the base fragment's behavior
 * unchanged.
 */
package be.syvirex.m.fragments.ryi;

import be.syvirex.m.fragments.syi.SyiStaticPropertiesFragment;

public class RyiStaticPropertiesFragment extends SyiStaticPropertiesFragment {
}
