/*
 * Keeps a one-shot sell-intention flag in SharedPreferences under KEY. The flag is cleared after
 * it has been read as true, so a second getAndRemove returns false until putSellIntention runs
 * again.
 */
package be.syvirex.m.ads

import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.support.annotation.VisibleForTesting
import nl.brisabex.android.MpApplication

internal class SyiIntentionHelperImpl
private constructor(val sharedPreferences: SharedPreferences) : SyiIntentionHelper {

    internal companion object {
        const val KEY = "syi.intent.key"

        @VisibleForTesting
        fun newInstance(sharedPreferences: SharedPreferences): SyiIntentionHelper {
            return SyiIntentionHelperImpl(sharedPreferences)
        }
    }

    constructor() : this(PreferenceManager.getDefaultSharedPreferences(MpApplication.appContext))

    override fun putSellIntention() = store(true).let {}

    // Because && short-circuits, store(false) runs only when the flag is true. Since store always
    // returns true, the result equals the flag that was read.
    override fun getAndRemove(): Boolean = sharedPreferences.getBoolean(KEY, false) && store(false)

    private fun store(value: Boolean): Boolean {
        sharedPreferences.edit().putBoolean(KEY, value).apply()
        return true
    }
}
