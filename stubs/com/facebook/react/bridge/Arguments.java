// Stand-in for React Native's Arguments: React Native's bridge can't run on a JVM.
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() { return new WritableMap(); }
}
