package com.assaabloy.mobilekeys.api.ble.session.connection

/**
 * The rules a session keeps: the time it may take from connecting to the reader's last message.
 */
class SessionPolicy(val timeoutMillis: Long)
