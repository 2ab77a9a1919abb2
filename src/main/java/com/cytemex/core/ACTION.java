/*
 * Tags which SDK transaction SeosAPI awaits, for its shared completion handler.
 */
package com.cytemex.core;

enum ACTION {
    STARTUP, ENDPOINT_SETUP, ENDPOINT_UPDATE
}
