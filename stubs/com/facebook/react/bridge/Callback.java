// Stand-in for the React Native host (not served here): only the members that this project's modules call, and what the host needs to play its part.
package com.facebook.react.bridge;

/** A JavaScript function handed to a module method; the host supplies it and receives the arguments. */
public interface Callback {

    void invoke(Object... args);
}
