/*
 * Sends exceptions and log messages to Crashlytics only when the app is not in a test run. `init`
 * checks this once, starts Fabric when enabled, and returns an instance that keeps that choice.
 */
package be.syvirex.m.tracking

import android.content.Context

import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

import nl.brisabex.android.MpApplication

class TwhCrashlytics private constructor(private val enabled: Boolean) {
  fun logException(e: Throwable) {
    if (enabled) {
      Crashlytics.logException(e)
    }
  }

  fun log(message: String) {
    if (enabled) {
      Crashlytics.log(message)
    }
  }

  /**
   * Joins the two parts with one space, so `log("Ad", "shown")` sends "Ad shown".
   */
  fun log(prefix: String, message: String) = log("$prefix $message")

  companion object {
    @JvmStatic
    fun init(context: Context): TwhCrashlytics {
      val isDisabled = MpApplication.isTestRun()
      return if (isDisabled) {
        TwhCrashlytics(false)
      } else {
        Fabric.with(context, Crashlytics())
        TwhCrashlytics(true)
      }
    }
  }
}
