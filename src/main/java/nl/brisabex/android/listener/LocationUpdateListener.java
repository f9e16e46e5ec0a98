/*
 * Callback contract that hands an implementer a newly received Android Location.
 */
package nl.brisabex.android.listener;

import android.location.Location;

public interface LocationUpdateListener {
    void newLocationReceived(Location location);
}
