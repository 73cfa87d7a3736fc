package com.jalrivio.fieldops

import android.content.Intent
import android.os.Build
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val sdk = Build.VERSION.SDK_INT

  @After fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

  /** Job 1: the launcher's intent starts MainActivity, which takes AppTheme and shows "main". */
  @Test fun launcherStartsMainActivityShowingMainComponent() {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER))

    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    assertEquals(R.style.AppTheme, activity.themeResId)
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    assertEquals("main", content.getChildAt(0).tag)
  }

  /** Job 2: back moves the task behind on Android 11 and below, and finishes on 12 and later. */
  @Test fun backMovesTaskBehindUpToAndroid11AndFinishesAfter() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    old.onBackPressed()
    assertTrue(shadowOf(old).isTaskMovedToBack)
    assertFalse(old.isFinishing)

    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S)
    val now = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    now.onBackPressed()
    assertFalse(shadowOf(now).isTaskMovedToBack)
    assertTrue(now.isFinishing)
  }
}
