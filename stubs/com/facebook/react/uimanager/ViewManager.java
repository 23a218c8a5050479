// Stand-in for React Native's ViewManager: React Native's bridge can't run on a JVM.
package com.facebook.react.uimanager;

public abstract class ViewManager {}
