package com.assaabloy.mobilekeys.api.internal.readersession

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.seos.access.Session
import com.assaabloy.seos.access.SessionException
import com.assaabloy.seos.access.SessionParameters
import com.assaabloy.seos.access.commands.Command
import com.assaabloy.seos.access.commands.CommandResult
import com.assaabloy.seos.access.domain.SelectionResult

/**
 * Opens Seos sessions over a secure element connection; each session is guarded against use after close.
 */
class SeosSecureElementSession(private val connection: SecureElementConnection) {

    @Throws(SessionException::class)
    fun openSession(parameters: SessionParameters): Session =
        GuardedSession(connection, ConnectionSession(connection, parameters))

    /** Runs each command as one APDU exchange on the connection. */
    private class ConnectionSession(
        private val connection: SecureElementConnection,
        private var parameters: SessionParameters
    ) : Session {
        private var open = true

        override fun <T : Any?> execute(command: Command<T>): CommandResult<T> =
            command.parseResponse(connection.transceive(command.apduCommand().toByteArray()))

        override fun reSelect(parameters: SessionParameters) {
            this.parameters = parameters
        }

        override fun selectionResult(): SelectionResult = SelectionResult()

        override fun close() {
            open = false
        }

        override fun isOpen(): Boolean = open
    }
}
