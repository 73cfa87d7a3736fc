// Stand-in for React Native's ReactActivity (no registry here serves React Native): an Activity that
// hands its lifecycle to the delegate that createReactActivityDelegate() makes.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate mDelegate;

  /** The JS component this activity shows. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate = createReactActivityDelegate();
    mDelegate.onCreate(savedInstanceState);
  }

  /**
   * In this stub only create, resume and pause reach the delegate. React Native's ReactActivity
   * also passes destroy, new intents, activity results and key events to it.
   */
  @Override
  protected void onResume() {
    super.onResume();
    mDelegate.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mDelegate.onPause();
  }

  /** No JS back handler runs in the stand-in, so every back press ends in the default. */
  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
