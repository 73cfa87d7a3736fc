// Stand-in for React Native's HeadlessJsTaskConfig (no registry here serves React Native): which JS
// task to run, with what data, and whether it may run while the app is in the foreground. The
// stand-in runs a task to its end at once, so the timeout is taken and not used.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

public class HeadlessJsTaskConfig {
  private final String mTaskKey;
  private final WritableMap mData;
  private final boolean mAllowedInForeground;

  /**
   * No getter returns the timeout, unlike React Native's, which has getTimeout.
   */
  public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
    mTaskKey = taskKey;
    mData = data;
    mAllowedInForeground = allowedInForeground;
  }

  public String getTaskKey() {
    return mTaskKey;
  }

  public WritableMap getData() {
    return mData;
  }

  public boolean isAllowedInForeground() {
    return mAllowedInForeground;
  }
}
