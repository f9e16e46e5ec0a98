package be.syvirex.m.ads

import be.syvirex.m.controllers.LoginController.LoggedInEvent
import be.syvirex.m.controllers.LoginController.LoggedOutEvent
import be.syvirex.m.model.UserProfileInfo
import be.syvirex.m.network.requests.UserProfileRequest
import be.syvirex.m.network.requests.UserProfileRequest.UserProfileReceivedEvent

import nl.brisabex.android.MpApplication
import nl.brisabex.android.datamodel.LocationInfo

/**
 *
 * Class which can be used to get certain information about the logged-in user
 * for filling in DFPAdRequest data.  The class registers itself to the event bus,
 * so it will automatically be notified about user login/logout operations, and
 * retrieve any required information.
 *
 * If the user is not logged in, all return values from this class will be null.
 */
class DfpUserInfoSourceImpl : DfpUserInfoSource {
    // The most recently loaded profile info, or null if the user is
    // not logged in or the user profile is not yet loaded.
    private var profileInfo: UserProfileInfo? = null

    override val location: LocationInfo?
        get() = profileInfo?.location

    // On startup, register to event bus so we can see logged-in/logged-out operations,
    // and retrieve required info.
    init {
        // Registering before the logged-in check means a login that lands in between still
        // triggers a request.
        MpApplication.getEventBus().register(this)
        // If a user is already logged in, request their profile right away.
        if (MpApplication.getInstance().loggedInUser != null) requestProfileInfo(MpApplication.getInstance().loggedInUserId)
    }

    private fun requestProfileInfo(userId: Int) {
        val profileRequest: UserProfileRequest = UserProfileRequest(userId)
        MpApplication.getRequestQueue().add(profileRequest)
    }

    fun onEvent(event: UserProfileReceivedEvent) {
        // Profiles for any other user are ignored, including late responses for a user who has
        // since logged out.
        if (event.profile.uid == MpApplication.getInstance().loggedInUserId) {
            profileInfo = event.profile
        }
    }

    fun onEvent(event: LoggedInEvent) {
        requestProfileInfo(event.user.uid)
    }

    fun onEvent(event: LoggedOutEvent) {
        // Clearing here makes location null right after logout.
        profileInfo = null
    }
}
