// Stand-in for the React Native host (not served here): only the members that this project's modules call, and what the host needs to play its part.
package com.facebook.react.bridge;

/** A map that a module fills to hand to JavaScript. */
public interface WritableMap extends ReadableMap {

    void putString(String key, String value);
}
