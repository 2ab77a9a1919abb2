package com.assaabloy.mobilekeys.api.analytics.http

interface EventType {

    /**
     * The request method; its name is the one sent on the request line.
     */
    enum class EventCategory { GET, POST }

    fun send(url: String, body: String?, method: EventCategory, headers: Map<String, String>): Event

    companion object {
        /**
         * Tracked events carry a body, so they are posted.
         */
        @JvmField
        val Standard: EventCategory = EventCategory.POST
    }
}
