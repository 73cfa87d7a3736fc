// Stand-in for Expo's ReactActivityDelegateWrapper (no registry here serves Expo): forwards to the
// wrapped delegate.
package expo.modules;

import android.os.Bundle;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

/**
 * Only forwards, while Expo's also runs its packages' activity lifecycle listeners.
 */
public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate mDelegate;

  public ReactActivityDelegateWrapper(
      ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, null);
    mDelegate = delegate;
  }

  @Override
  public String getMainComponentName() {
    return mDelegate.getMainComponentName();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    mDelegate.onResume();
  }

  @Override
  public void onPause() {
    mDelegate.onPause();
  }
}
