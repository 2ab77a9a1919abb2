/*
 * A single yes-or-no check of whether something is supported here.
 */
package com.assaabloy.mobilekeys.api.analytics.http

interface SupportChecker {

  fun isSupported(): Boolean

}
