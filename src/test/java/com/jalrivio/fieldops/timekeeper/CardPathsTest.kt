/*
 * Drives TimekeeperCard's notification paths end to end in Robolectric. Each test first posts a
 * card through the host's show call. It then fires the card's action PendingIntents, the
 * CardTaskService started from them, the AlarmManager reminder and the content intents by hand.
 * Their effects are read from the shadow NotificationManager, AlarmManager, Application and
 * PowerManager. Sends are followed by idle(), so work queued on the main looper runs before the
 * asserts. Taps that cannot reach live JS are expected to land in the queue that takePendingTaps
 * drains, with the card retitled to invite opening the app.
 */
package com.jalrivio.fieldops.timekeeper

import android.app.AlarmManager
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.facebook.react.ReactApplication
import com.jalrivio.fieldops.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowPowerManager

/** Jobs 10 to 13: card taps, the headless tap service, the reminder alarm and opening the app. */
@RunWith(RobolectricTestRunner::class)
class CardPathsTest {
  /** The OS refusing a foreground-service start from the background, as Android 12 and later may. */
  @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
  class RefusingContextImpl : ShadowContextImpl() {
    /**
     * While a test installs this shadow, every startForegroundService throws.
     * refusedServiceStartQueuesTheTap expects the tap path to catch the refusal and queue the tap
     * rather than let the exception escape.
     */
    @Implementation
    override fun startForegroundService(service: Intent?): ComponentName =
      throw ForegroundServiceStartNotAllowedException("app is in the background")
  }

  private val app = RuntimeEnvironment.getApplication()
  private val js = (app as ReactApplication).reactHost
  private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
  private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
  /**
   * Collects event bodies and headless-task data. Robolectric builds a fresh Application, and so a
   * fresh ReactHost, for each test, so listeners and taps never carry over between tests.
   */
  private val taps = mutableListOf<Map<String, Any?>?>()

  /**
   * The spread operator passes the arguments on one by one; without it callFunction would receive
   * a single array as its only argument.
   */
  private fun call(function: String, vararg args: Any?) = js.callFunction("TimekeeperCard", function, *args)

  /**
   * Builds a running card whose chronoBaseMs is a minute back and whose only button is Break.
   * extra runs on the JSONObject before it is serialized, and put replaces a key already there, so
   * a test can override running or title.
   */
  private fun showCard(extra: JSONObject.() -> Unit = {}) {
    val card = JSONObject().put("title", "Blade inspection").put("running", true)
      .put("chronoBaseMs", System.currentTimeMillis() - 60_000L)
      .put("buttons", JSONArray().put(JSONObject().put("id", "step:break").put("label", "Break")))
    call("show", card.apply(extra).toString())
  }

  /**
   * Returns null once nothing is posted under the card's id.
   */
  private fun card() = notifications.getNotification(CardRenderer.NOTIFICATION_ID)

  private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

  /**
   * Runs everything queued on the main Looper, such as receivers reached through a sent
   * PendingIntent, so their effects are visible to the next assertion.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun tapStep() {
    // actions[0] is Break, the only button showCard posts.
    card().actions[0].actionIntent.send()
    idle()
  }

  /**
   * Starts the service with flags 0 and start id 1, as the system would for a first start.
   */
  private fun startService(intent: Intent) =
    Robolectric.buildService(CardTaskService::class.java, intent).create().startCommand(0, 1)

  /**
   * atMs is a fixed 42 so the task data can be compared exactly. It comes back as 42.0 because
   * numbers reach JS as Doubles.
   */
  private fun tapIntent() = Intent(app, CardTaskService::class.java).putExtra("id", "step:break").putExtra("atMs", 42L)

  private fun assertQueuedAndTapToOpen() {
    // takePendingTaps returns the queue as a JSON array string, and the first entry must be the
    // Break tap.
    assertEquals("step:break", JSONArray(call("takePendingTaps") as String).getJSONObject(0).getString("id"))
    assertEquals("Tap to open Timekeeper", title(card()))
  }

  @Test fun stepTapAcknowledgesAndStartsTheTapServiceWhileTheAppIsBehind() {
    showCard()
    // A reminder is posted first, so the test can see the tap remove it.
    CardRenderer.postReminder(app)
    tapStep()
    assertEquals("→ Break…", title(card()))
    assertFalse(card().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
    assertNull(notifications.getNotification(CardRenderer.REMINDER_NOTIFICATION_ID))
    // nextStartedService pops the oldest recorded start, so the later check sees only starts made
    // after this one.
    val started = shadowOf(app).nextStartedService
    assertEquals(CardTaskService::class.java.name, started.component!!.className)
    assertEquals("step:break", started.getStringExtra("id"))
    assertTrue(started.getLongExtra("atMs", 0L) > 0L)
    // The tap leaves a wake lock held, so the CPU stays awake until the started service runs.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

    tapStep() // the same tap within 2 s
    // The repeat tap falls inside the window, so no second service start may be recorded.
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test fun stepTapReachesLiveJsWhileTheAppIsInFront() {
    js.addListener("TimekeeperCard", "tap") { taps += it }
    showCard()
    // With the activity resumed, onHostResume has set isForeground, so the tap goes to the live
    // tap listener and no service is started.
    Robolectric.buildActivity(MainActivity::class.java).setup().use { _ ->
      tapStep()
      // single() also fails if the tap was delivered twice.
      assertEquals("step:break", taps.single()!!["id"])
      assertNull(shadowOf(app).nextStartedService)
    }
  }

  /**
   * This shadow replaces ContextImpl only for this test, so the tap's startForegroundService
   * throws.
   */
  @Config(shadows = [RefusingContextImpl::class])
  @Test fun refusedServiceStartQueuesTheTap() {
    showCard()
    tapStep()
    assertQueuedAndTapToOpen()
  }

  @Test fun tapServiceRunsTheJsTaskInTheForegroundThenGivesTheCardBack() {
    showCard()
    // service stays null until the controller's instance is stored below. The task only reads it
    // while startCommand runs, which is after that assignment.
    var service: CardTaskService? = null
    js.registerHeadlessTask("TimekeeperCardTap") { data ->
      taps += data
      // While the JS task runs, the service must already be in the foreground under the card's own
      // notification id, and not yet stopped.
      assertEquals(CardRenderer.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
      assertFalse(shadowOf(service).isForegroundStopped)
    }
    val controller = Robolectric.buildService(CardTaskService::class.java, tapIntent()).create()
    service = controller.get()
    controller.startCommand(0, 1)
    assertEquals(mapOf("id" to "step:break", "atMs" to 42.0), taps.single())
    assertTrue(shadowOf(service).isForegroundStopped)
    assertFalse(shadowOf(service).isLastForegroundNotificationAttached)
    assertTrue(shadowOf(service).isStoppedBySelf)
    // The card shows the stored card's title again, so the card has been reposted from the stored
    // snapshot after the foreground ended.
    assertEquals("Blade inspection", title(card()))
  }

  @Test fun tapServiceWithNoStoredCardRepostsAPlaceholderThatAlertsOnlyOnce() {
    // No card was shown, so nothing is stored for the service to put in the foreground.
    val service = startService(tapIntent()).get()
    // The same checks run on the foreground notification and on what is left under the card id.
    // FLAG_ONLY_ALERT_ONCE keeps a repost under the same id from alerting again.
    for (n in listOf(shadowOf(service).lastForegroundNotification, card())) {
      assertEquals("Working…", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
      assertTrue(n.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
    }
  }

  @Test fun tapServiceWithoutATapOrWithTheAppInFrontNeverGoesToTheForeground() {
    // An intent without an id extra is not a tap: the service stops itself and never calls
    // startForeground.
    val empty = startService(Intent(app, CardTaskService::class.java)).get()
    assertTrue(shadowOf(empty).isStoppedBySelf)
    assertNull(shadowOf(empty).lastForegroundNotification)

    js.addListener("TimekeeperCard", "tap") { taps += it }
    Robolectric.buildActivity(MainActivity::class.java).setup().use { _ ->
      val relayed = startService(tapIntent()).get()
      assertEquals(mapOf("id" to "step:break", "atMs" to 42.0), taps.single())
      assertTrue(shadowOf(relayed).isStoppedBySelf)
      assertNull(shadowOf(relayed).lastForegroundNotification)
    }
  }

  @Test fun tapServiceQueuesTheTapWhenForegroundOrTaskStartFails() {
    showCard()
    val controller = Robolectric.buildService(CardTaskService::class.java, tapIntent()).create()
    // This makes the service's startForeground throw, as the OS may refuse it.
    shadowOf(controller.get()).setThrowInStartForeground(IllegalStateException("not allowed"))
    controller.startCommand(0, 1)
    assertQueuedAndTapToOpen()

    // JS is up but the tap event fails, and the task may not run while the app is in front.
    showCard { put("title", "Travel") }
    js.addListener("TimekeeperCard", "tap") { throw IllegalStateException("JS not ready") }
    Robolectric.buildActivity(MainActivity::class.java).setup().use { _ ->
      startService(tapIntent())
      assertQueuedAndTapToOpen()
    }
  }

  @Test fun reminderAlarmPostsStillOnAndArmsTheNext() {
    showCard()
    // With everyMin 30, the alarm is armed about 30 minutes ahead, on the vibrate alert.
    call("setReminder", """{"enabled":true,"everyMin":30,"alert":"vibrate"}""")
    val alarm = alarms.peekNextScheduledAlarm()!!
    // Sleeping 5 ms moves the clock on, so an alarm rearmed from the fire time cannot share this
    // alarm's trigger time.
    Thread.sleep(5)
    alarms.fireAlarm(alarm)
    idle()
    val reminder = notifications.getNotification(CardRenderer.REMINDER_NOTIFICATION_ID)
    assertEquals("Still on Blade inspection?", title(reminder))
    assertEquals(CardRenderer.CH_VIBRATE, reminder.channelId)
    // The trigger times differ because the next alarm is counted from the later moment the alarm
    // fired.
    assertNotEquals(alarm.triggerAtMs, alarms.peekNextScheduledAlarm()!!.triggerAtMs)
  }

  @Test fun reminderGoesOnTheChannelForItsAlert() {
    showCard()
    // Together with the vibrate case above, this covers the alert-to-channel mapping: vibrate goes
    // to CH_VIBRATE, vibrate-sound to CH_SOUND and loud to CH_DEFAULT.
    for ((alert, channel) in listOf("vibrate-sound" to CardRenderer.CH_SOUND, "loud" to CardRenderer.CH_DEFAULT)) {
      call("setReminder", """{"enabled":true,"everyMin":30,"alert":"$alert"}""")
      // Sending the operation directly delivers the alarm that setReminder has just armed.
      alarms.peekNextScheduledAlarm()!!.operation!!.send()
      idle()
      assertEquals(channel, notifications.getNotification(CardRenderer.REMINDER_NOTIFICATION_ID).channelId)
    }
  }

  @Test fun reminderAlarmPostsNothingWhenStoppedOffOrPastMidnight() {
    showCard()
    call("setReminder", """{"enabled":true,"everyMin":30}""")
    // The first arming's PendingIntent is kept and sent again after each change, as if the alarm
    // fired after the state had moved on.
    val alarm = alarms.peekNextScheduledAlarm()!!.operation!!
    val changes = listOf<() -> Unit>(
      { showCard { put("running", false) } },
      { call("setReminder", """{"enabled":false,"everyMin":30}""") },
      { showCard { put("date", "2020-01-01").put("zone", "UTC") } },
    )
    for (change in changes) {
      change()
      alarm.send() // the alarm lands as the state changes
      idle()
      assertNull(notifications.getNotification(CardRenderer.REMINDER_NOTIFICATION_ID))
      assertNull(alarms.peekNextScheduledAlarm())
      // The running card and the enabled reminder are restored before the next change, so each
      // change is checked alone.
      showCard()
      call("setReminder", """{"enabled":true,"everyMin":30}""")
    }
  }

  @Test fun notificationTapOpensTheAppWithItsTarget() {
    showCard()
    // The id 7 is passed as a Double, as JS numbers arrive, and the team notification lands under
    // 4207.
    call("notify", 7.0, "Crew", "Card confirmed", "team")
    for ((n, target) in listOf(card() to "timekeeper", notifications.getNotification(4207) to "team")) {
      n.contentIntent.send()
      // The content intent starts OpenActivity. Creating it makes it start MainActivity and finish
      // itself.
      val open = Robolectric.buildActivity(OpenActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
      val launched = shadowOf(app).nextStartedActivity
      assertEquals(MainActivity::class.java.name, launched.component!!.className)
      // FLAG_ACTIVITY_SINGLE_TOP hands the intent to a MainActivity already at the top instead of
      // stacking a second one.
      assertTrue(launched.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
      assertTrue(open.isFinishing)
      // consumeOpenExtra returns the target that OpenActivity stored: timekeeper for the card and
      // team for the team notification.
      assertEquals(target, call("consumeOpenExtra"))
    }
  }
}
