package com.assaabloy.mobilekeys.api.ble.session.registry

import com.assaabloy.mobilekeys.api.ble.Reader

/**
 * The readers the SDK knows with their settings; [readers] is null while it knows none.
 */
class ReaderRegistry(private val known: List<Reader>) {

    fun readers(): Readers? = if (known.isEmpty()) null else Readers(known)

    class Readers(private val readers: List<Reader>) {
        fun findByAddress(address: String): Reader? = readers.firstOrNull { it.address() == address }

        fun allReaders(): List<Reader> = readers
    }
}
