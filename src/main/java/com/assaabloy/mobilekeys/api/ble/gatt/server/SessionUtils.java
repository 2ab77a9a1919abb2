/*
 * Declares no members, so it holds no state and offers no behavior.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.server;

public final class SessionUtils {
}
