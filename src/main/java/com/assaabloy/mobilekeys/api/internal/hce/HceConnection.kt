package com.assaabloy.mobilekeys.api.internal.hce

import java.io.Serializable

/**
 * The NFC connection of a reader to the HCE service, as its connection events name it.
 */
class HceConnection : Serializable
