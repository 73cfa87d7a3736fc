// Stand-in for React Native's WritableMap (no registry here serves React Native): a map of JS values.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Only strings and doubles can be put, unlike React Native's.
 */
public class WritableMap {
  private final HashMap<String, Object> mValues = new HashMap<>();

  public void putString(String key, String value) {
    mValues.put(key, value);
  }

  public void putDouble(String key, double value) {
    mValues.put(key, value);
  }

  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(mValues);
  }
}
