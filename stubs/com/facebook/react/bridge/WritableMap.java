// Stand-in for React Native's WritableMap: React Native keeps its maps in native code, so this one is a HashMap.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableMap {
  private final HashMap<String, Object> values = new HashMap<>();

  public void putString(String key, String value) { values.put(key, value); }

  public void putDouble(String key, double value) { values.put(key, value); }

  public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }
}
