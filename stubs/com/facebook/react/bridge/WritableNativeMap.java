// Stand-in for the React Native host (not served here): only the members that this project's modules call, and what the host needs to play its part.
package com.facebook.react.bridge;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** The host's map: entries in insertion order, shown as JSON. */
public class WritableNativeMap implements WritableMap {

    private final Map<String, Object> entries = new LinkedHashMap<>();

    @Override
    public String getString(String name) {
        return (String) entries.get(name);
    }

    @Override
    public void putString(String key, String value) {
        entries.put(key, value);
    }

    @Override
    public String toString() {
        return new JSONObject(entries).toString();
    }
}
