package com.jalrivio.fieldops.timekeeper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.facebook.react.HeadlessJsTaskService

/**
 * Receives taps on the card's action buttons. It acknowledges the tap on the
 * card right away, hands it to the running JS runtime if there is one, and
 * otherwise starts a headless-JS task service for it. If that start is
 * refused, the tap is queued for the next app open.
 */
class CardActionReceiver : BroadcastReceiver() {

  companion object {
    private const val TAG = "TimekeeperCard"

    /**
     * A repeat of the same tap within this window is treated as the same
     * gesture and ignored.
     */
    private const val REPEAT_WINDOW_MS = 2000L
  }

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != CardRenderer.ACTION_TAP) return
    val id = intent.getStringExtra(CardRenderer.EXTRA_ID) ?: return
    // One timestamp for the whole tap: the repeat check, the live delivery, the service extra and
    // the queued entry all see the same value.
    val atMs = System.currentTimeMillis()
    val app = context.applicationContext

    // Reject accidental double intents
    if (CardStore.isRepeatTap(app, id, atMs, REPEAT_WINDOW_MS)) return

    // Immediate feedback on the card
    CardRenderer.cancelReminder(app)
    // This and flipToTapToOpen both post under the card's notification id, so a refused start
    // replaces the acknowledgement.
    CardRenderer.acknowledge(app, id)

    // Delivered straight to a live JS runtime
    if (Relay.tryDeliver(id, atMs)) return

    // Otherwise hand the tap to the headless task service
    try {
      val task = Intent(app, CardTaskService::class.java)
        .putExtra(CardRenderer.EXTRA_ID, id)
        .putExtra(CardTaskService.EXTRA_AT_MS, atMs)
      // From Android 12 a start from the background can throw. That lands in the catch below, and
      // the wake lock is then never taken.
      app.startForegroundService(task)

      // Keep the device awake until the headless task runs
      HeadlessJsTaskService.acquireWakeLockNow(app)
    } catch (e: Exception) {
      // The OS refused the service start: keep the tap on disk so the next
      // open delivers it.
      Log.w(TAG, "headless start refused, queuing tap $id", e)
      CardStore.queueTap(app, id, atMs)
      CardRenderer.flipToTapToOpen(app)
    }
  }
}
