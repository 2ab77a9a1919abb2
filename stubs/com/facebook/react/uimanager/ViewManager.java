// Stand-in for the React Native host (not served here): only the members that this project's modules call, and what the host needs to play its part.
package com.facebook.react.uimanager;

/** A native view type that a package offers to JavaScript. */
public abstract class ViewManager {
}
