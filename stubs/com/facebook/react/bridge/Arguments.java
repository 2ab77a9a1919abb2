// Stand-in for the React Native host (not served here): only the members that this project's modules call, and what the host needs to play its part.
package com.facebook.react.bridge;

/** Creates the host's containers. */
public final class Arguments {

    private Arguments() {
    }

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
