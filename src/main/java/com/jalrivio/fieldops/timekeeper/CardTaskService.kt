package com.jalrivio.fieldops.timekeeper

import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Runs the headless JS task for one notification tap.
 *
 * The whole sequence below is guarded: if the service cannot be promoted to
 * the foreground, or the task cannot be started, the tap is queued and the
 * card falls back to tap-to-open instead of crashing the service.
 */
class CardTaskService : HeadlessJsTaskService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val ctx = applicationContext
        val id = intent?.getStringExtra(CardRenderer.EXTRA_ID)
        val atMs = intent?.getLongExtra(EXTRA_AT_MS, System.currentTimeMillis())
            ?: System.currentTimeMillis()

        // With no id there is no tap to deliver, so the service stops without going to the
        // foreground.
        if (id == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // Drop whatever reminder card is showing.
        CardRenderer.cancelReminder(ctx)

        // Fast path: the app is already in the foreground — deliver straight to
        // JS, no headless round-trip.
        if (Relay.tryDeliver(id, atMs)) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // The service must be in the foreground before super.onStartCommand starts the headless
        // task.
        try {
            // Promote to a foreground service; on Android 14+ as a short service.
            val n = CardRenderer.repost(ctx)
            // Short services are time-limited by the system, and the 15 s task timeout stays well
            // inside that limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    CardRenderer.NOTIFICATION_ID,
                    n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE,
                )
            } else {
                startForeground(CardRenderer.NOTIFICATION_ID, n)
            }
        } catch (e: Exception) {
            // The tap is queued before the card flips to tap-to-open, so it can be picked up later
            // and is not lost.
            Log.w(TAG, "startForeground refused, queuing tap $id", e)
            CardStore.queueTap(ctx, id, atMs)
            CardRenderer.flipToTapToOpen(ctx)
            stopSelf(startId)
            return START_NOT_STICKY
        }

        return try {
            super.onStartCommand(intent, flags, startId)
        } catch (e: Exception) {
            // Cannot start the task: queue the tap and degrade to tap-to-open.
            CardStore.queueTap(ctx, id, atMs)
            CardRenderer.flipToTapToOpen(ctx)
            stopSelf(startId)
            START_NOT_STICKY
        }
    }

    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
        val id = intent?.getStringExtra(CardRenderer.EXTRA_ID) ?: return null
        val atMs = intent.getLongExtra(EXTRA_AT_MS, System.currentTimeMillis())
        val data = Arguments.createMap().apply {
            putString("id", id)
            // A JS number is a double, so the ms timestamp is passed as a double.
            putDouble("atMs", atMs.toDouble())
        }
        // The last argument keeps the task from running while the app is in the foreground. Taps
        // from a foregrounded app go through Relay instead.
        return HeadlessJsTaskConfig(TASK_NAME, data, TIMEOUT_MS, false)
    }

    override fun onHeadlessJsTaskFinish(taskId: Int) {
        // Give the card back and re-render it before finishing.
        detachCard()
        super.onHeadlessJsTaskFinish(taskId)
    }

    private fun detachCard() {
        // Each step has its own try block, so a failed stopForeground still leaves the card
        // re-rendered.
        try {
            // DETACH leaves the notification showing after the service leaves the foreground.
            stopForeground(STOP_FOREGROUND_DETACH)
        } catch (_: Exception) {
        }
        try {
            CardRenderer.repost(applicationContext)
        } catch (_: Exception) {
        }
    }

    override fun onDestroy() {
        // Also detach and re-render when the service is destroyed.
        detachCard()
        super.onDestroy()
    }

    companion object {
        const val TASK_NAME = "TimekeeperCardTap"
        const val EXTRA_AT_MS = "atMs"
        private const val TIMEOUT_MS = 15_000L
        private const val TAG = "TimekeeperCard"
    }
}
