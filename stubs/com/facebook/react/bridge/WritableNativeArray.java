// Stand-in for the React Native host (not served here): only the members that this project's modules call, and what the host needs to play its part.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** The host's array: items in order, shown as JSON. */
public class WritableNativeArray implements WritableArray {

    private final List<ReadableMap> items = new ArrayList<>();

    @Override
    public void pushMap(ReadableMap map) {
        items.add(map);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
