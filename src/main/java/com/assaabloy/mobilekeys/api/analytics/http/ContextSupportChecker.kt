/*
 * Reports support only while the device probe sees a network available for the given context.
 */
package com.assaabloy.mobilekeys.api.analytics.http

import android.content.Context
import com.assaabloy.mobilekeys.api.analytics.device.probe.DeviceProbe

class ContextSupportChecker(private val context: Context) : SupportChecker {

  override fun isSupported(): Boolean = DeviceProbe.isNetworkAvailable(context)

}
