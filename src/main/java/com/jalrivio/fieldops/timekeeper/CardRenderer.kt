package com.jalrivio.fieldops.timekeeper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.jalrivio.fieldops.R

import org.json.JSONObject

/**
 * The card: an ongoing notification built from the stored snapshot, with the
 * running step, its chronometer and one-tap step buttons. Also posts the
 * reminder and team notifications.
 */
object CardRenderer {
  // v3 of the card channel; the older card channels are deleted in ensureChannels().
  const val CH_CARD = "tk_card_v3"
  const val CH_CARD_LEGACY = "tk_card"
  const val CH_CARD_LEGACY2 = "tk_card_quiet"

  /**
   * Reminder channels — one per alert setting, because sound and vibration
   * are channel properties.
   */
  const val CH_DEFAULT = "tk_remind_default"
  const val CH_VIBRATE = "tk_remind_vibrate"
  const val CH_SOUND = "tk_remind_sound"
  /**
   * Card 4103, reminder 4104 and legacy 4101 stay clear of the team slots 4200–4455.
   */
  const val NOTIFICATION_ID = 4103
  const val REMINDER_NOTIFICATION_ID = 4104
  const val LEGACY_NOTIFICATION_ID = 4101
  const val ACTION_TAP = "com.jalrivio.fieldops.timekeeper.TAP"
  const val EXTRA_ID = "id"

  fun ensureChannels(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // High importance together with setOnlyAlertOnce in build() means the card alerts when first
    // posted, not on each repaint.
    val card = NotificationChannel(CH_CARD, "Timekeeper card", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "The running step and one-tap switches on the lock screen (sounds once when the card appears)"
      enableVibration(true)
      setShowBadge(false)
    }
    // Runs on every call; re-creating an existing channel only updates its name and description.
    nm.createNotificationChannel(card)
    // A channel's settings can't be changed once created, so the old card
    // channels are deleted rather than reused.
    try { nm.deleteNotificationChannel(CH_CARD_LEGACY) } catch (_: Exception) {}
    try { nm.deleteNotificationChannel(CH_CARD_LEGACY2) } catch (_: Exception) {}
    val defaultCh = NotificationChannel(
      CH_DEFAULT, "Timekeeper reminders", NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
      description = "Still on the same step? Your phone's usual notification sound and vibration, on your interval"
      setShowBadge(false)
    }
    nm.createNotificationChannel(defaultCh)
    val vibrateCh = NotificationChannel(
      CH_VIBRATE, "Timekeeper reminders (vibrate only)", NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
      description = "Still on the same step? A vibration on your interval"
      enableVibration(true)
      // Only this channel clears the sound. CH_DEFAULT and CH_SOUND keep the default sound, and
      // CH_SOUND also forces vibration on.
      setSound(null, null)
      setShowBadge(false)
    }
    nm.createNotificationChannel(vibrateCh)
    val soundCh = NotificationChannel(
      CH_SOUND, "Timekeeper reminders (sound)", NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
      description = "Still on the same step? Vibration and sound on your interval"
      enableVibration(true)
      setShowBadge(false)
    }
    nm.createNotificationChannel(soundCh)
  }

  fun tapIntent(ctx: Context, id: String): PendingIntent {
    // The action and extra must match what CardActionReceiver.onReceive checks, or the tap is
    // dropped.
    val i = Intent(ctx, CardActionReceiver::class.java)
      .setAction(ACTION_TAP)
      .putExtra(EXTRA_ID, id)
    // Per-action request code, so each button keeps its own extras.
    return PendingIntent.getBroadcast(ctx, id.hashCode(), i, flags())
  }

  fun openIntent(ctx: Context, what: String?): PendingIntent {
    val i = Intent(ctx, OpenActivity::class.java)
      .putExtra(OpenActivity.EXTRA_OPEN, what)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Request code per target, offset from the tap intents' codes
    val code = 9000 + (what?.hashCode() ?: 0)
    // A null target gets code 9000, shared by the card, the placeholder and the reminder.
    return PendingIntent.getActivity(ctx, code, i, flags())
  }

  private fun flags(): Int {
    // FLAG_UPDATE_CURRENT refreshes the extras on an existing PendingIntent. One of FLAG_IMMUTABLE
    // or FLAG_MUTABLE is required when targeting Android 12 or later.
    return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
  }

  // ── Team cards ───────────────────────────────────────────────────────────
  // A separate surface from the personal card: an auto-cancelling notification
  // on its own channel, one slot per card id.
  const val TEAM_NOTIFICATION_BASE = 4200
  const val CH_TEAM = "tk_team_card"
  fun ensureTeamChannel(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Edits to this channel's settings reach only installs that don't have the channel yet.
    if (nm.getNotificationChannel(CH_TEAM) != null) return   // immutable once created
    nm.createNotificationChannel(
      NotificationChannel(CH_TEAM, "Team cards", NotificationManager.IMPORTANCE_HIGH).apply {
        description = "A teammate sent or confirmed the day's time card"
        setShowBadge(true)
      }
    )
  }

  fun notify(ctx: Context, id: Int, title: String, body: String, open: String?) {
    ensureTeamChannel(ctx)
    val n = NotificationCompat.Builder(ctx, CH_TEAM)
      .setSmallIcon(R.drawable.tk_ic_small)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setContentIntent(openIntent(ctx, open))
      .setAutoCancel(true)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setPriority(NotificationCompat.PRIORITY_HIGH) // matches IMPORTANCE_HIGH
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .build()
    // Each card id gets its own slot above TEAM_NOTIFICATION_BASE. Missing
    // notification permission is ignored.
    try {
      // The mask keeps slots in 4200–4455. Ids 5 and 261 both map to 4205, so the later
      // notification replaces the earlier; cancelNotify must use the same mapping.
      NotificationManagerCompat.from(ctx).notify(TEAM_NOTIFICATION_BASE + (id and 0xFF), n)
    } catch (_: SecurityException) {}
  }

  fun cancelNotify(ctx: Context, id: Int) {
    try { NotificationManagerCompat.from(ctx).cancel(TEAM_NOTIFICATION_BASE + (id and 0xFF)) } catch (_: Exception) {}
  }

  // Reminder sound level to channel. An unset/unknown value falls to default on
  // purpose: a reminder must never be silent because config went missing
  fun reminderChannel(alert: String?): String = when (alert) {
    "vibrate-sound" -> CH_SOUND
    "vibrate" -> CH_VIBRATE
    else -> CH_DEFAULT // "default", null, anything
  }

  // Low-priority placeholder card, used when there is no snapshot to build from.
  fun placeholder(ctx: Context): Notification {
    // CH_CARD must exist before anything is posted on it on Android 8 and later.
    ensureChannels(ctx)
    return NotificationCompat.Builder(ctx, CH_CARD)
      .setSmallIcon(R.drawable.tk_ic_small)
      .setContentTitle("Timekeeper")
      .setContentText("Working…")
      .setContentIntent(openIntent(ctx, null))
      .setOnlyAlertOnce(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build()
  }

  fun post(ctx: Context, n: Notification) {
    // Missing notification permission is ignored.
    try { NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, n) }
    catch (_: SecurityException) {}
  }

  fun build(ctx: Context, s: JSONObject): Notification? {
    // Callers treat null as "no card": repost falls back to the placeholder, and acknowledge does
    // nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null // no fallback rendering
    ensureChannels(ctx)

    val running = s.optBoolean("running", false)
    val paused = s.optBoolean("paused", false)
    val title = s.optString("title")
    // The since and previous texts joined on one line; paused shows a hint instead
    val lines = if (paused) "Tap a step to resume"
      else listOf(s.optString("sinceText"), s.optString("prevText"))
        .filter { it.isNotEmpty() }.joinToString(" · ")

    val b = Notification.Builder(ctx, CH_CARD)
      .setSmallIcon(R.drawable.tk_ic_small)
      .setContentTitle(title)
      .setContentText(lines)
      .setStyle(Notification.BigTextStyle().bigText(lines))
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setCategory(Notification.CATEGORY_STATUS)
      .setContentIntent(openIntent(ctx, null))

    // setRequestPromotedOngoing is looked up by reflection; where it doesn't
    // exist this is skipped.
    try { Notification.Builder::class.java.getMethod("setRequestPromotedOngoing", Boolean::class.javaPrimitiveType).invoke(b, true) }
    catch (_: Throwable) {}

    // While running, a chronometer counts up from the step's start.
    val since = s.optLong("chronoBaseMs", 0L)
    // Without the since > 0 check, a missing chronoBaseMs (0) would make the chronometer count
    // from time zero.
    if (running && since > 0) {
      b.setWhen(since).setShowWhen(true).setUsesChronometer(true)
    } else {
      b.setShowWhen(false)
    }

    // Up to three step buttons
    val buttons = s.optJSONArray("buttons")
    var added = 0
    if (buttons != null) {
      for (i in 0 until buttons.length()) {
        // Entries that are not objects, or whose id lacks "step:", are skipped and don't count
        // toward the three.
        if (added >= 3) break
        val btn = buttons.optJSONObject(i) ?: continue
        val id = btn.optString("id")
        if (!id.startsWith("step:")) continue
        b.addAction(
          Notification.Action.Builder(null, btn.optString("label"), tapIntent(ctx, id)).build()
        )
        added++
      }
    }

    return b.build()
  }

  // Remove the card and any post under the legacy id
  fun cancel(ctx: Context) {
    try { NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID) } catch (_: Exception) {}
    try { NotificationManagerCompat.from(ctx).cancel(LEGACY_NOTIFICATION_ID) } catch (_: Exception) {}
  }

  // Re-post the current snapshot, or the placeholder if there is none
  fun repost(ctx: Context): Notification {
    val snap = CardStore.snapshot(ctx)
    // build() is null below Android 8, so the placeholder is posted there too.
    val n = (if (snap != null) build(ctx, snap) else null) ?: placeholder(ctx)
    post(ctx, n)
    // Also clears any card left under the legacy id.
    try { NotificationManagerCompat.from(ctx).cancel(LEGACY_NOTIFICATION_ID) } catch (_: Exception) {}
    return n
  }

  private fun fmtElapsed(ms: Long): String {
    // Whole minutes, clamped at zero: 8 100 000 ms is 135 min, giving "2 h 15 min"; 7 200 000
    // gives "2 h"; 59 999 gives "0 min". A start in the future also gives "0 min".
    val totalMin = (ms / 60000).coerceAtLeast(0)
    val h = totalMin / 60
    val m = totalMin % 60
    return when {
      h > 0 && m > 0 -> "$h h $m min"
      h > 0 -> "$h h"
      else -> "$m min"
    }
  }

  // The reminder: "Still on <step>?", posted only while the card is running,
  // on the channel for the configured alert.
  fun postReminder(ctx: Context) {
    ensureChannels(ctx)
    val snap = CardStore.snapshot(ctx) ?: return
    // A paused or stopped card gets no reminder, and nothing is posted without a snapshot.
    if (!snap.optBoolean("running", false)) return
    val alert = CardStore.reminder(ctx).optString("alert", "default")
    val title = snap.optString("title")
    // Since when, and how long on the current step
    val sinceText = snap.optString("sinceText").removePrefix("since ").trim()
    val since = snap.optLong("chronoBaseMs", 0L)
    val dur = if (since > 0) " · ${fmtElapsed(System.currentTimeMillis() - since)} on this step" else ""
    val line = (if (sinceText.isNotEmpty()) "Since $sinceText" else "Same step") + dur
    val n = NotificationCompat.Builder(ctx, reminderChannel(alert))
      .setSmallIcon(R.drawable.tk_ic_small)
      .setContentTitle("Still on $title?")
      .setContentText(line)
      .setStyle(NotificationCompat.BigTextStyle().bigText(line))
      .setContentIntent(openIntent(ctx, null))
      .setAutoCancel(true) // Tap-to-open
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .build()
    // The reminder has its own id, so it never replaces the card; each new reminder replaces the
    // last one.
    try { NotificationManagerCompat.from(ctx).notify(REMINDER_NOTIFICATION_ID, n) } catch (_: SecurityException) {}
  }

  fun cancelReminder(ctx: Context) {
    try { NotificationManagerCompat.from(ctx).cancel(REMINDER_NOTIFICATION_ID) } catch (_: Exception) {}
  }

  // Instant acknowledgement: repaint the card from the snapshot with the tapped
  // action as its title. Unknown tap ids leave the card as it is.
  fun acknowledge(ctx: Context, tapId: String) {
    val snap = CardStore.snapshot(ctx) ?: return
    // The title names what the tap does
    val fx = when {
      tapId.startsWith("step:") -> {
        val buttons = snap.optJSONArray("buttons")
        var label: String? = null
        if (buttons != null) {
          for (i in 0 until buttons.length()) {
            val btn = buttons.optJSONObject(i) ?: continue
            if (btn.optString("id") == tapId) { label = btn.optString("label"); break }
          }
        }
        // A step id that is not among the stored buttons still gets a title.
        label ?: "next step"
      }
      tapId == "nudge:-15" -> "15 minutes earlier"
      tapId == "nudge:+15" -> "15 minutes later"
      tapId == "pause" -> "pausing"
      else -> return
    }
    // Parsed into a new object, so the edits below leave the stored snapshot untouched.
    val next = JSONObject(snap.toString())
    next.put("title", "→ $fx…")
    // running=false drops the chronometer; paused is carried over.
    next.put("running", false)
    next.put("paused", snap.optBoolean("paused", false))
    // Below Android 8, build() is null and the card is left unchanged.
    val n = build(ctx, next) ?: return
    post(ctx, n)
  }

  // "Tap to open" — shown when a tap has been queued for the next app open.
  fun flipToTapToOpen(ctx: Context) {
    ensureChannels(ctx)
    val snap = CardStore.snapshot(ctx)
    // With no snapshot, the text ends without the " · title" suffix.
    val suffix = if (snap == null) "" else " · " + snap.optString("title")
    val n = NotificationCompat.Builder(ctx, CH_CARD)
      .setSmallIcon(R.drawable.tk_ic_small)
      .setContentTitle("Tap to open Timekeeper")
      .setContentText("Your last tap is saved and will land when the app opens$suffix")
      .setContentIntent(openIntent(ctx, null))
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build()
    post(ctx, n)
  }
}
