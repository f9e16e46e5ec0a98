package be.syvirex.m.ads

import nl.brisabex.android.datamodel.LocationInfo

/**
 * Interface for classes that can provide information about the current logged-in
 * user.  If the user is not logged in, all return values will be null.
 */
interface DfpUserInfoSource {
    /**
     * Stays null while no user is logged in.
     */
    val location: LocationInfo?
}
