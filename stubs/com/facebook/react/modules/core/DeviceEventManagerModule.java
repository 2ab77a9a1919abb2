// Stand-in for the React Native host (not served here): only the members that this project's modules call, and what the host needs to play its part.
package com.facebook.react.modules.core;

/** Holds the JavaScript module that receives device events. */
public final class DeviceEventManagerModule {

    private DeviceEventManagerModule() {
    }

    /** JavaScript's event emitter: the host supplies it and receives every event. */
    public interface RCTDeviceEventEmitter {

        void emit(String eventName, Object data);
    }
}
