package com.jalrivio.fieldops.timekeeper

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

class TimekeeperCardModule : Module() {
  private val reactContext: Context
    get() = appContext.reactContext
      ?: throw IllegalArgumentException("React context lost")

  override fun definition() = ModuleDefinition {
    Name("TimekeeperCard")
    Events("tap")

    OnCreate { Relay.module = this@TimekeeperCardModule }
    // Clear the relay only if it still points at this instance, so a newer module registered
    // before this one is destroyed stays reachable.
    OnDestroy { if (Relay.module === this@TimekeeperCardModule) Relay.module = null }
    OnActivityEntersForeground { Relay.foreground = true }
    OnActivityEntersBackground { Relay.foreground = false }

    // Persist the card snapshot, post/refresh the card and (re)arm the native
    // reminder alarm. When the block changed, the stale reminder is cancelled
    // before the card is reposted and the reminder rescheduled.
    AsyncFunction("show") { json: String ->
      val ctx = reactContext
      // Malformed JSON throws here, before anything is saved, cancelled or reposted.
      val newSnapshot = JSONObject(json)
      // Read the previous snapshot before saving the new one at the next step; otherwise the
      // comparison would always see the new block.
      val old = CardStore.snapshot(ctx)
      // A re-assert of the same block (same chronoBaseMs, running/paused state
      // and title) keeps the reminder timeline; only a change of block identity
      // or state cancels and reschedules it.
      val blockChanged = old == null ||
        old.optLong("chronoBaseMs", 0) != newSnapshot.optLong("chronoBaseMs", 0) ||
        old.optBoolean("running", false) != newSnapshot.optBoolean("running", false) ||
        old.optBoolean("paused", false) != newSnapshot.optBoolean("paused", false) ||
        old.optString("title") != newSnapshot.optString("title")
      CardStore.saveSnapshot(ctx, json)
      if (blockChanged) CardRenderer.cancelReminder(ctx)
      CardRenderer.repost(ctx)
      if (blockChanged) Reminders.reschedule(ctx) else Reminders.ensure(ctx)
      val mgr = NotificationManagerCompat.from(ctx)
      val ch = mgr.getNotificationChannel(CardRenderer.CH_CARD)
      JSONObject()
        .put("enabled", mgr.areNotificationsEnabled())
        .put("cardImportance", ch?.importance ?: -1)
        .put("posted", true)
        .put("blockChanged", blockChanged)
        .toString()
    }

    AsyncFunction("hide") {
      val ctx = reactContext
      CardRenderer.cancelReminder(ctx)
      CardStore.clearSnapshot(ctx)
      CardRenderer.cancel(ctx)
      Reminders.cancel(ctx)
    }

    // Persist reminder settings and reschedule the native alarm.
    AsyncFunction("setReminder") { json: String ->
      val ctx = reactContext
      // The parse result is unused. A JSONException on bad input stops the save and reschedule.
      JSONObject(json) // validate
      CardStore.saveReminder(ctx, json)
      Reminders.reschedule(ctx)
    }

    // Drains the taps recorded in CardStore.
    AsyncFunction("takePendingTaps") { CardStore.takeTaps(reactContext) }

    // Reads and clears the open extra stored by CardStore.
    Function("consumeOpenExtra") { CardStore.consumeOpenExtra(reactContext) }
    Function("isForeground") { Relay.foreground }

    AsyncFunction("notify") { id: Int, title: String, body: String, tag: String? ->
      CardRenderer.notify(reactContext, id, title, body, tag)
    }
    AsyncFunction("cancelNotify") { id: Int -> CardRenderer.cancelNotify(reactContext, id) }
  }

  // Sends a tap event to JS.
  fun emitTap(id: String, atMs: Long) {
    // JS numbers are doubles. Millisecond timestamps stay exact up to 2^53.
    sendEvent("tap", mapOf("id" to id, "atMs" to atMs.toDouble()))
  }
}
