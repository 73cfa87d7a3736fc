/*
 * Calls TimekeeperCard's JS-facing functions through ReactHost.callFunction with arguments in the
 * form JS sends them. Cards and reminder settings go in as JSON strings and numbers as Doubles.
 * Results come back as JSON strings or plain values. Effects are read from the shadow
 * NotificationManager and AlarmManager and from CardStore. assertArms brackets an action between
 * two clock reads to check that the reminder alarm lands a given number of minutes after it ran,
 * without a fixed clock.
 */
package com.jalrivio.fieldops.timekeeper

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.facebook.react.ReactApplication
import com.jalrivio.fieldops.MainActivity
import java.time.Instant
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 4 to 9: JS calls TimekeeperCard through the host, on the module MainApplication made. */
@RunWith(RobolectricTestRunner::class)
class TimekeeperCardModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = (app as ReactApplication).reactHost
  private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
  private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

  private fun call(function: String, vararg args: Any?) = js.callFunction("TimekeeperCard", function, *args)

  private fun button(id: String, label: String) = JSONObject().put("id", id).put("label", label)

  /**
   * chronoBaseMs is a minute back. sinceText and prevText are joined with " · " into the
   * notification text, as the first test checks.
   */
  private fun card(title: String = "Blade inspection", running: Boolean = true) = JSONObject()
    .put("title", title).put("running", running)
    .put("sinceText", "since 08:10").put("prevText", "prev: Travel")
    .put("chronoBaseMs", System.currentTimeMillis() - 60_000L)

  /**
   * show reports its status as a JSON string, which this helper parses.
   */
  private fun show(card: JSONObject) = JSONObject(call("show", card.toString()) as String)

  /**
   * Returns null when no alarm is scheduled.
   */
  private fun armedAt(): Long? = alarms.peekNextScheduledAlarm()?.triggerAtMs

  /** Runs [action] and checks that it armed the alarm [minutes] after the time it ran. */
  private fun assertArms(minutes: Long, action: () -> Unit) {
    val before = System.currentTimeMillis()
    action()
    // Worked example: before is 10:00:00.000, the alarm is at 10:30:00.010 and minutes is 30. Then
    // at is 10:00:00.010, which must lie between before and the clock read after the action.
    val at = armedAt()!! - minutes * 60_000L
    assertTrue(at in before..System.currentTimeMillis())
  }

  @Test fun showPostsTheCardAndKeepsOrResetsTheReminderTimeline() {
    // The buttons hold a non-object, a nudge and four steps. Only A, B and C become actions: the
    // string and the nudge yield no action, and D falls past the three kept.
    val first = card().put("buttons", JSONArray()
      .put("not an object")
      .put(button("nudge:+15", "Later"))
      .put(button("step:a", "A")).put(button("step:b", "B"))
      .put(button("step:c", "C")).put(button("step:d", "D")))
    // The reminder is enabled before the first show, so show itself arms the alarm 30 minutes on.
    call("setReminder", """{"enabled":true,"everyMin":30}""")
    lateinit var status: JSONObject
    assertArms(30) { status = show(first) }
    assertTrue(status.getBoolean("posted"))
    assertTrue(status.getBoolean("blockChanged"))
    assertTrue(status.getBoolean("enabled"))
    assertEquals(NotificationManager.IMPORTANCE_HIGH, status.getInt("cardImportance"))

    val n = notifications.getNotification(CardRenderer.NOTIFICATION_ID)
    assertEquals("tk_card_v3", n.channelId)
    assertEquals("Blade inspection", n.extras.getCharSequence(Notification.EXTRA_TITLE))
    assertEquals("since 08:10 · prev: Travel", n.extras.getCharSequence(Notification.EXTRA_TEXT))
    assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
    // The notification's when is the chronometer base, which the chronometer counts up from.
    assertEquals(first.getLong("chronoBaseMs"), n.`when`)
    assertEquals(listOf("A", "B", "C"), n.actions.map { it.title.toString() })
    val armed = armedAt()

    // The same block again keeps the armed alarm and the reminder showing.
    CardRenderer.postReminder(app)
    // The 5 ms sleep means any rearming would show a different trigger time, so an unchanged
    // armedAt proves the alarm was kept.
    Thread.sleep(5)
    assertFalse(show(first).getBoolean("blockChanged"))
    assertEquals(armed, armedAt())
    assertTrue(notifications.getNotification(CardRenderer.REMINDER_NOTIFICATION_ID) != null)

    // A new title is a new block: the stale reminder goes and the alarm is armed afresh.
    assertArms(30) { assertTrue(show(card(title = "Travel")).getBoolean("blockChanged")) }
    assertNull(notifications.getNotification(CardRenderer.REMINDER_NOTIFICATION_ID))
  }

  @Test fun showOfAPausedCardHasTheHintAndNoChronometer() {
    show(card(running = false).put("paused", true))
    val n = notifications.getNotification(CardRenderer.NOTIFICATION_ID)
    assertEquals("Tap a step to resume", n.extras.getCharSequence(Notification.EXTRA_TEXT))
    assertFalse(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
  }

  @Test fun malformedJsonFailsAndChangesNothing() {
    show(card())
    call("setReminder", """{"enabled":true,"everyMin":30}""")
    val armed = armedAt()
    // Neither string parses: the first is not JSON and the second lacks its closing brace, so both
    // calls throw through callFunction.
    assertThrows(Exception::class.java) { call("show", "{not json") }
    assertThrows(Exception::class.java) { call("setReminder", "{\"enabled\":false") }
    // The snapshot, the reminder setting and the alarm all match the state before the failed
    // calls, so parsing has to happen before anything is written.
    assertEquals("Blade inspection", CardStore.snapshot(app)!!.getString("title"))
    assertTrue(CardStore.reminder(app).getBoolean("enabled"))
    assertEquals(armed, armedAt())
  }

  @Test fun hideRemovesCardReminderAndAlarm() {
    show(card())
    call("setReminder", """{"enabled":true,"everyMin":30}""")
    // A reminder is posted so the test can see hide cancel it.
    CardRenderer.postReminder(app)
    call("hide")
    assertNull(notifications.getNotification(CardRenderer.NOTIFICATION_ID))
    assertNull(notifications.getNotification(CardRenderer.REMINDER_NOTIFICATION_ID))
    assertNull(armedAt())
    assertNull(CardStore.snapshot(app))
  }

  @Test fun setReminderClampsTheInterval() {
    show(card())
    // everyMin 2 arms at 5 minutes and 5000 arms at 1440, one day, so the interval is held within
    // 5 to 1440.
    assertArms(5) { call("setReminder", """{"enabled":true,"everyMin":2}""") }
    assertArms(1440) { call("setReminder", """{"enabled":true,"everyMin":5000}""") }
  }

  @Test fun setReminderArmsNothingWhenOffNotRunningOrPastMidnight() {
    show(card())
    call("setReminder", """{"enabled":false,"everyMin":30}""")
    assertNull(armedAt())

    show(card(running = false))
    call("setReminder", """{"enabled":true,"everyMin":30}""")
    assertNull(armedAt())

    // Midnight after the snapshot's date falls inside the interval.
    val now = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneOffset.UTC)
    // Worked example: at 23:40 UTC this is 20 minutes in ms. everyMin then becomes 20 + 1 = 21,
    // and the reminder would land at 00:01, past the midnight after the snapshot's date. The +1
    // covers the minutes lost when the integer division rounds down.
    val beforeMidnight = now.toLocalDate().plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() -
      System.currentTimeMillis()
    show(card().put("date", now.toLocalDate().toString()).put("zone", "UTC"))
    call("setReminder", """{"enabled":true,"everyMin":${beforeMidnight / 60_000 + 1}}""")
    assertNull(armedAt())
  }

  @Test fun pendingTapsAndOpenTargetAreHandedOnce() {
    CardStore.queueTap(app, "step:a", 1000L)
    val taps = JSONArray(call("takePendingTaps") as String)
    assertEquals("step:a", taps.getJSONObject(0).getString("id"))
    assertEquals(1000L, taps.getJSONObject(0).getLong("atMs"))
    // A second take returns the empty array, so takePendingTaps empties the queue as it hands it
    // out.
    assertEquals("[]", call("takePendingTaps"))

    CardStore.setOpenExtra(app, "team")
    assertEquals("team", call("consumeOpenExtra"))
    // A second consume returns null, so the open target is handed out once.
    assertNull(call("consumeOpenExtra"))
  }

  @Test fun tapReachesJsOnlyWhileTheAppIsInFront() {
    val events = mutableListOf<Map<String, Any?>?>()
    js.addListener("TimekeeperCard", "tap") { events += it }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    // setup() resumed the activity, and onHostResume set isForeground.
    assertEquals(true, call("isForeground"))
    // tryDeliver returns true once it has handed the tap to the listener. atMs arrives as 1234.0,
    // a Double.
    assertTrue(Relay.tryDeliver("step:a", 1234L))
    assertEquals(listOf(mapOf("id" to "step:a", "atMs" to 1234.0)), events)

    // pause() runs onPause, which reaches onHostPause and clears isForeground, so tryDeliver then
    // returns false and emits nothing.
    activity.pause()
    assertEquals(false, call("isForeground"))
    assertFalse(Relay.tryDeliver("step:b", 5678L))
    assertEquals(1, events.size)
  }

  @Test fun teamNotificationsTakeOneSlotPerMaskedId() {
    // Tracing the numbers: notify with 261 lands at 4205, and cancelNotify with 5 removes that
    // same slot, so 261 and 5 share one notification.
    call("notify", 261.0, "Crew", "Card confirmed", "team")
    val n = notifications.getNotification(4200 + 5)
    assertEquals("tk_team_card", n.channelId)
    assertEquals("Crew", n.extras.getCharSequence(Notification.EXTRA_TITLE))
    // savedIntent is the Intent wrapped in the PendingIntent: it targets OpenActivity and carries
    // tk_open=team.
    val open = shadowOf(n.contentIntent).savedIntent
    assertEquals(OpenActivity::class.java.name, open.component!!.className)
    assertEquals("team", open.getStringExtra("tk_open"))

    call("cancelNotify", 5.0)
    assertNull(notifications.getNotification(4205))
  }
}
