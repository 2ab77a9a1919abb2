// Stand-in for the React Native host (not served here): only the members that this project's modules call, and what the host needs to play its part.
package com.facebook.react.bridge;

/** A map handed over from JavaScript. */
public interface ReadableMap {

    String getString(String name);
}
