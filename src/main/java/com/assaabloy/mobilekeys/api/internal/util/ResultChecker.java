/*
 * Static checks that throw a SeosException when a command result's status word is neither 9000 nor
 * 61xx.
 */
package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.util.SeosException;

/**
 * Turns a failed Seos command result into a {@link SeosException}.
 */
public final class ResultChecker {

    private ResultChecker() {
    }

    public static void checkStatus(CommandResult<?> result, String message) {
        if (!result.isSuccess()) {
            // The message is joined to the status word's four hex digits with no separator, so
            // "read failed: " gives "read failed: 6A82".
            throw new SeosException(message + result.statusWord());
        }
    }

    public static void requireSuccess(CommandResult<?> result, String message) {
        checkStatus(result, message);
    }
}
