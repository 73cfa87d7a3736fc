/*
 * Checks MainActivity under Robolectric. The first test checks that the manifest's launcher intent
 * names MainActivity, that the activity takes AppTheme, and that its content root carries its main
 * component's tag. The second test checks back handling on either side of Android 12. Because that
 * test rewrites Build.VERSION.SDK_INT through reflection, the @After hook writes back the value
 * captured when the test object was built, so each test ends on the level it started with.
 */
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
  /**
   * This is read once per test, because JUnit builds a new instance of the class for each test
   * method.
   */
  private val sdk = Build.VERSION.SDK_INT

  @After fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

  /** Job 1: the launcher's intent starts MainActivity, which takes AppTheme and shows "main". */
  @Test fun launcherStartsMainActivityShowingMainComponent() {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER))

    Robolectric.buildActivity(MainActivity::class.java, launch).setup().use {
      assertEquals(R.style.AppTheme, it.get().themeResId)
      val content = it.get().findViewById<ViewGroup>(android.R.id.content)!!
      // ReactActivityDelegate sets a FrameLayout tagged with the main component's name as the
      // content view, so child 0 of android.R.id.content is that root.
      assertEquals("main", content.getChildAt(0).tag)
    }
  }

  /** Job 2: back moves the task behind on Android 11 and below, and finishes on 12 and later. */
  @Test fun backMovesTaskBehindUpToAndroid11AndFinishesAfter() {
    // VERSION_CODES.R is Android 11 (API 30) and S is Android 12 (API 31), the two levels either
    // side of the change.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    Robolectric.buildActivity(MainActivity::class.java).setup().use {
      it.get().onBackPressed()
      // isTaskMovedToBack records a moveTaskToBack call, and the activity must also stay
      // unfinished.
      assertTrue(shadowOf(it.get()).isTaskMovedToBack)
      assertFalse(it.get().isFinishing)
    }

    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S)
    Robolectric.buildActivity(MainActivity::class.java).setup().use {
      it.get().onBackPressed()
      assertFalse(shadowOf(it.get()).isTaskMovedToBack)
      assertTrue(it.get().isFinishing)
    }
  }
}
