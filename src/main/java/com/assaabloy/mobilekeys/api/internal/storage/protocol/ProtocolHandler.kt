package com.assaabloy.mobilekeys.api.internal.storage.protocol

/**
 * A step that moves stored data from an old layout to the current one.
 */
interface ProtocolHandler {

    enum class State {
        NOT_REQUIRED,
        COMPLETED,
        FAILED
    }

    fun migrate(): State
}
