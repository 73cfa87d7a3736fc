// Stand-in for React Native's ReactActivityDelegate (no registry here serves React Native). The JS
// renderer is not rebuilt: the main component's root view is a plain view tagged with its name.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    FrameLayout root = new FrameLayout(mActivity);
    root.setTag(getMainComponentName());
    mActivity.setContentView(root);
  }

  public void onResume() {
    host().onHostResume();
  }

  public void onPause() {
    host().onHostPause();
  }

  private ReactHost host() {
    return ((ReactApplication) mActivity.getApplication()).getReactHost();
  }
}
