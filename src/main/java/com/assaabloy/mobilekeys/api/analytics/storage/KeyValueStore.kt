/*
 * Holds a JSON object, named longs and an instance id; longs and JSON keys can be added or
 * removed.
 */
package com.assaabloy.mobilekeys.api.analytics.storage

import org.json.JSONObject

interface KeyValueStore {
    val json: JSONObject
    val longs: Map<String, Long>
    val instanceId: String

    fun putLong(key: String, value: Long)

    fun removeLong(key: String)

    fun putJson(json: JSONObject)

    fun removeJsonKey(key: String)
}
