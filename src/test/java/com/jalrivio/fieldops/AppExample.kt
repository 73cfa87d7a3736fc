/*
 * Runs under Robolectric. It resolves the package's launcher intent and brings MainActivity up
 * with setup(), then gets the host by casting the Application and calls show with the card as a
 * JSON string. The card's chronoBaseMs is 25 minutes before now, so the posted chronometer starts
 * at about 25 minutes. Afterwards it reads the notification back from the shadow
 * NotificationManager under CardRenderer.NOTIFICATION_ID and prints its title, text and action
 * titles.
 */
package com.jalrivio.fieldops

import android.app.NotificationManager
import android.content.Context
import com.facebook.react.ReactApplication
import com.jalrivio.fieldops.timekeeper.CardRenderer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start example: `mvn -q test -Dtest=AppExample`. It launches the app in its host and plays
 * JS's part, calling TimekeeperCard.show with a card of three step buttons, then prints what shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
  @Test fun start() {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    // setup() runs create, start, postCreate, resume and visible, so onHostResume has already run
    // and the host counts the app as in front when show is called.
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    println("launched: ${activity.javaClass.name}")
    println("theme: ${app.resources.getResourceEntryName(activity.themeResId)}")

    val js = (app as ReactApplication).reactHost
    val card = JSONObject()
      .put("running", true).put("title", "Blade inspection")
      .put("sinceText", "since 08:10").put("prevText", "prev: Travel")
      .put("chronoBaseMs", System.currentTimeMillis() - 25 * 60_000L)
      .put("buttons", JSONArray()
        .put(JSONObject().put("id", "step:break").put("label", "Break"))
        .put(JSONObject().put("id", "step:travel").put("label", "Travel"))
        .put(JSONObject().put("id", "step:done").put("label", "Done")))
    println("TimekeeperCard.show: " + js.callFunction("TimekeeperCard", "show", card.toString()))

    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val posted = shadowOf(nm).getNotification(CardRenderer.NOTIFICATION_ID)
    val extras = posted.extras
    // android.title and android.text are the keys behind Notification.EXTRA_TITLE and EXTRA_TEXT.
    println("card title: ${extras.getCharSequence("android.title")}")
    println("card text: ${extras.getCharSequence("android.text")}")
    println("card buttons: ${posted.actions.joinToString { it.title }}")
  }
}
