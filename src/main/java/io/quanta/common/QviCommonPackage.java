/*
 * Registers QviCommonModule with React Native: each createNativeModules call creates one module
 * bound to the given context, and the package adds no view managers.
 */
package io.quanta.common;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class QviCommonPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(
            ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new QviCommonModule(reactContext)
        );
    }
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // This package provides no native UI components.
        return Collections.emptyList();
    }
}
