// Stand-in for React Native's NativeModule: React Native's bridge can't run on a JVM.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
