/*
 * Records an event by name, label and string dimensions, returning the resulting Event.
 */
package com.assaabloy.mobilekeys.api.analytics.core.tracking

import com.assaabloy.mobilekeys.api.analytics.http.Event

interface Tracker {

    fun track(event: String, label: String, dimensions: Map<String, String>): Event
}
