// Stand-in for react-native-android-widget's RNWidgetProvider (no registry here serves it): hands
// each widget update, named by the provider's class, to JS's widget task through the app's ReactHost.
package com.reactnativeandroidwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import com.facebook.react.ReactApplication;

public class RNWidgetProvider extends AppWidgetProvider {
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    ((ReactApplication) context.getApplicationContext())
        .getReactHost()
        .handleWidgetUpdate(getClass().getSimpleName(), appWidgetIds);
  }
}
