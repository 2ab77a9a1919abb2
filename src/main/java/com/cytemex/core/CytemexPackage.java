/*
 * Registers the three native modules with React Native and supplies no view managers. Each call
 * creates fresh module instances for the context it receives.
 */
package com.cytemex.core;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CytemexPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // SeosAPI and WalletSuppressAPI keep their context in static fields, so the latest
        // instance created here decides which context both use.
        return Arrays.<NativeModule>asList(
                new ClearBridgeModule(reactContext),
                new SeosAPI(reactContext),
                new WalletSuppressAPI(reactContext)
        );

    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
