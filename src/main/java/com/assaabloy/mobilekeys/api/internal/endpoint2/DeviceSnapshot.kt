package com.assaabloy.mobilekeys.api.internal.endpoint2

import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.internal.eligibility.DataStore
import com.assaabloy.mobilekeys.api.internal.readersession.SeosSecureElementSession

/**
 * What an endpoint operation reads of the device: the settings it keeps (its token among them), the
 * secure element that holds the Seos and the endpoint set up on it.
 */
class DeviceSnapshot(
    val store: DataStore,
    val secureElement: SeosSecureElementSession,
    val endpoint: EndpointInfo
) {
    val tokenStore: DataStore get() = store
    val settings: DataStore get() = store
}
