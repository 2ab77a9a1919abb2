/*
 * Builds the map of endpoint properties sent to the server from values the device's DataStore
 * holds.
 */
package com.assaabloy.mobilekeys.api.internal.endpoint2

import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.internal.eligibility.DataStore
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty
import java.util.EnumMap

/**
 * The endpoint properties reported to the server: the device's access token and the push id kept in its settings.
 */
object EndpointPropertyMapper {

    @JvmStatic
    fun toPropertyMap(
        endpoint: EndpointInfo, store: DataStore, settings: DataStore,
        properties: Array<out ApplicationProperty>
    ): Map<EndpointApiProperty, String?> {
        // EnumMap keeps its keys in enum order, so the map always has exactly these two entries.
        // Either value may be null when the store holds none.
        val map = EnumMap<EndpointApiProperty, String?>(EndpointApiProperty::class.java)
        map[EndpointApiProperty.ACCESS_TOKEN] = store.getUuid()
        map[EndpointApiProperty.PUSH_ID] = settings.getSecureValue()
        return map
    }

    /**
     * The snapshot's store and settings are one DataStore object, so both entries come from the
     * same store.
     */
    @JvmStatic
    fun toEndpointProperties(
        snapshot: DeviceSnapshot, properties: Array<out ApplicationProperty>
    ): Map<EndpointApiProperty, String?> =
        toPropertyMap(snapshot.endpoint, snapshot.store, snapshot.settings, properties)
}
