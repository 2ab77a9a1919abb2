package com.assaabloy.mobilekeys.api.internal.log

/**
 * Wraps a string value; [toString] returns it unchanged.
 */
internal class StringWrapper(private val value: String) {
    override fun toString(): String {
        return value
    }
}
