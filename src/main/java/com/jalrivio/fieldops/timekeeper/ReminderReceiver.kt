package com.jalrivio.fieldops.timekeeper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The reminder alarm handler.
 *
 * It is **always guarded**: it only renders a reminder if the timer is STILL
 * running and the reminder is STILL enabled at fire time, then arms the next
 * occurrence.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val ctx = context.applicationContext
        // This is this alarm's own firing; clear the pending stamp so ensure()
        // can schedule the next occurrence.
        CardStore.setNextAlertAtMs(ctx, 0L)

        val running = CardStore.snapshot(ctx)?.optBoolean("running", false) == true
        val reminderOn = CardStore.reminder(ctx).optBoolean("enabled", false)
        if (!running || !reminderOn) return           // guard: timer stopped / disabled

        // Never fire a reminder at or past the snapshot day's midnight.
        if (System.currentTimeMillis() >= Reminders.midnightOf(ctx)) return

        // The card is posted first, and only then is the next occurrence armed.
        CardRenderer.postReminder(ctx)                // post the reminder
        Reminders.reschedule(ctx)                     // arm the next occurrence
    }
}
