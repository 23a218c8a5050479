// Stand-in for React Native's ReactContext: React Native's bridge can't run on a JVM; the host
// registers the JS side's modules with setJSModule.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final List<LifecycleEventListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<Class<?>, Object> jsModules = new HashMap<>();
  private Activity currentActivity;

  public ReactContext(Context base) { super(base); }

  public void addLifecycleEventListener(LifecycleEventListener listener) { listeners.add(listener); }

  public Activity getCurrentActivity() { return currentActivity; }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener listener : listeners) { listener.onHostResume(); }
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : listeners) { listener.onHostDestroy(); }
    currentActivity = null;
  }

  public <T> void setJSModule(Class<T> type, T module) { jsModules.put(type, module); }

  /**
   * A type not registered with setJSModule gives null in this stub; React Native's getJSModule
   * instead throws while no JS instance is set up.
   */
  public <T> T getJSModule(Class<T> type) { return type.cast(jsModules.get(type)); }
}
