/*
 * Sends tracked events over HTTP: each track call is handed to one HttpSender as a Standard event,
 * and the sender's Event is returned.
 */
package com.assaabloy.mobilekeys.api.analytics.core.tracking

import com.assaabloy.mobilekeys.api.analytics.http.Event
import com.assaabloy.mobilekeys.api.analytics.http.EventType
import com.assaabloy.mobilekeys.api.analytics.http.HttpSender

class DefaultTracker : Tracker {

    private val tracker = HttpSender('\u0000')

    override fun track(event: String, label: String, dimensions: Map<String, String>): Event =
            tracker.send(event, label, EventType.Standard, dimensions)
}
