// Stand-in for React Native's Arguments (no registry here serves React Native): makes the maps that
// native code hands to JS.
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableMap();
  }
}
