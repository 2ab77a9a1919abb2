// Stand-in for the React Native host (not served here): only the members that this project's modules call, and what the host needs to play its part.
package com.facebook.react.bridge;

/** A JavaScript promise handed to a module method; the host supplies it and receives the value or the rejection. */
public interface Promise {

    void resolve(Object value);

    void reject(String code, String message);
}
