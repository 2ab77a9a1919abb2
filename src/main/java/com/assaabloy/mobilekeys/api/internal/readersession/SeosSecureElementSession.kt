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
import com.garvira.session.SecureChannel

/**
 * Opens sessions with the secure element, the card simulator: Seos sessions that run commands on the
 * Seos applet, and reader sessions that pass command APDUs to it.
 */
class SeosSecureElementSession(private val channel: SecureChannel) {

    /**
     * Opens a session with the Seos applet, which must answer its selection with success; the
     * simulator's Seos takes no privacy keyset, so the parameters select nothing else.
     */
    @Throws(SessionException::class)
    fun openSession(parameters: SessionParameters): Session {
        val connection = SecureElementConnection(channel)
        try {
            return GuardedSession(connection, SeosApduSession(connection))
        } catch (e: Throwable) {
            connection.close()
            throw e
        }
    }

    /**
     * Opens a reader session; with [select] the applet under [aid] is selected first, and a status
     * other than success is thrown as a [StatusWordException].
     */
    fun openSession(aid: ByteArray, select: Boolean): ReaderSession {
        val connection = SecureElementConnection(channel)
        if (select) {
            val response = connection.process(selectCommand(aid))
            if (!response.isValidStatus) {
                connection.close()
                throw StatusWordException("selecting the applet failed", response.statusWord())
            }
        }
        return connection
    }

    /** Runs Seos commands over a connection on which it has selected the Seos applet. */
    private class SeosApduSession(private val connection: SecureElementConnection) : Session {
        private var selection: SelectionResult = select()
        private var open = true

        override fun <T : Any?> execute(command: Command<T>): CommandResult<T> =
            command.parseResponse(connection.process(command.apduCommand()).toBytes())

        override fun reSelect(parameters: SessionParameters) {
            selection = select()
        }

        override fun selectionResult(): SelectionResult = selection

        override fun close() {
            open = false
        }

        override fun isOpen(): Boolean = open

        private fun select(): SelectionResult {
            val response: ResponseApdu = connection.process(selectCommand(SeosConstants.getSeosAppletAid()))
            if (!response.isValidStatus) {
                throw SessionException("the Seos applet answered its selection with " + response.statusWord())
            }
            return SelectionResult()
        }
    }

    private companion object {
        fun selectCommand(aid: ByteArray) = ApduCommand(0x00, 0xA4, 0x04, 0x00, aid, 256)
    }
}
