/*
 * Hands out one process-wide Tracker, created on the first read of tracker and reused afterwards.
 */
package com.assaabloy.mobilekeys.api.analytics.core.provider

import com.assaabloy.mobilekeys.api.analytics.core.tracking.DefaultTracker
import com.assaabloy.mobilekeys.api.analytics.core.tracking.Tracker

object TrackerProvider {
  /**
   * The default lazy mode is synchronized, so concurrent first reads still build only one
   * DefaultTracker.
   */
  private val trackerLazy: Lazy<Tracker> = lazy { DefaultTracker() }

  @JvmStatic
  val tracker: Tracker
    get() = trackerLazy.value

}
