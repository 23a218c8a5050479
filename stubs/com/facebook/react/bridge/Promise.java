// Stand-in for React Native's Promise: React Native's bridge can't run on a JVM.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);
}
