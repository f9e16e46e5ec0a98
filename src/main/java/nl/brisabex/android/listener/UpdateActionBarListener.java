package nl.brisabex.android.listener;

import android.support.v4.app.Fragment;

/**
 * Informs about a page state change of the given fragment.
 */
public interface UpdateActionBarListener
{
    /**
     * The fragment argument identifies whose page state changed.
     */
    public void notifyPageStateChanged(Fragment fragment);
}
