package com.assaabloy.mobilekeys.api.internal.readersession

import com.assaabloy.mobilekeys.api.internal.reader.StatusWordException
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.mobilekeys.api.session.ResponseApdu
import com.assaabloy.seos.access.Session
import com.assaabloy.seos.access.SessionException
import com.assaabloy.seos.access.SessionParameters
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.commands.Command
import com.assaabloy.seos.access.commands.CommandResult
import com.assaabloy.seos.access.domain.SelectionResult
import com.assaabloy.seos.access.util.SeosConstants

/**
 * Opens Seos sessions over a secure element connection; each session is guarded against use after close.
 * Reader sessions pass command APDUs over the same connection.
 */
class SeosSecureElementSession(private val connection: SecureElementConnection) {

    /**
     * Selects the Seos applet, which must answer with success, and opens a session with it.
     */
    @Throws(SessionException::class)
    fun openSession(parameters: SessionParameters): Session {
        val response = ResponseApdu(connection.transceive(selectCommand(SeosConstants.getSeosAppletAid())))
        if (!response.isValidStatus) {
            connection.close()
            throw SessionException("the Seos applet answered its selection with " + response.statusWord())
        }
        return GuardedSession(connection, ConnectionSession(connection, parameters))
    }

    /**
     * Opens a reader session; with [select] the applet under [aid] is selected first, and a status other
     * than success is thrown as a [StatusWordException].
     */
    fun openSession(aid: ByteArray, select: Boolean): ReaderSession {
        val session = ConnectionReaderSession(connection)
        if (select) {
            val response = session.process(ApduCommand(selectCommand(aid)))
            if (!response.isValidStatus) {
                session.close()
                throw StatusWordException("selecting the applet failed", response.statusWord())
            }
        }
        return session
    }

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

    /** Passes command APDUs over the connection until it is closed. */
    private class ConnectionReaderSession(private val connection: SecureElementConnection) : ReaderSession {
        private var open = true

        override fun process(command: ApduCommand): ResponseApdu = ResponseApdu(connection.transceive(command.toByteArray()))

        override fun isSessionOpen(): Boolean = open

        override fun close() {
            if (open) {
                open = false
                connection.close()
            }
        }
    }

    private companion object {
        fun selectCommand(aid: ByteArray): ByteArray = ApduCommand(0x00, 0xA4, 0x04, 0x00, aid, 256).toByteArray()
    }
}
