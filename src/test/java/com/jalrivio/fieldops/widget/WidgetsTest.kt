/*
 * Checks the widget providers the manifest registers. It queries this package's receivers for the
 * APPWIDGET_UPDATE broadcast and reads each one's appwidget-provider XML. Each receiver class is
 * mapped to its android:description resource, and exactly Navigation and Timekeeper must appear.
 * It then registers a widget task handler on the host and places one widget per provider through
 * the shadow AppWidgetManager. Each placement must reach the handler once, in order, with the
 * provider's short name and the new widget's id.
 */
package com.jalrivio.fieldops.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import com.facebook.react.ReactApplication
import com.jalrivio.fieldops.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

/** Job 3: the launcher can place both widgets, and their updates reach JS's widget task. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test fun bothProvidersAreInstalledAndTheirUpdatesReachJs() {
    val providers = app.packageManager
      .queryBroadcastReceivers(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), PackageManager.GET_META_DATA)
      .associate { info ->
        val xml = info.activityInfo.loadXmlMetaData(app.packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)!!
        // This skips to the first start tag, the provider element, whose attributes are read. A
        // missing description comes back as 0.
        while (xml.next() != XmlPullParser.START_TAG) {}
        info.activityInfo.name to xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "description", 0)
      }
    assertEquals(
      mapOf(
        Navigation::class.java.name to R.string.widget_navigation_description,
        Timekeeper::class.java.name to R.string.widget_timekeeper_description,
      ),
      providers,
    )

    val updates = mutableListOf<Pair<String, List<Int>>>()
    (app as ReactApplication).reactHost.registerWidgetTaskHandler { name, ids -> updates += name to ids.toList() }
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val layout = app.resources.getIdentifier("widget_initial", "layout", app.packageName)
    val ids = listOf(Navigation::class.java, Timekeeper::class.java).map { widgets.createWidget(it, layout) }
    assertEquals(listOf("Navigation" to listOf(ids[0]), "Timekeeper" to listOf(ids[1])), updates)
  }
}
