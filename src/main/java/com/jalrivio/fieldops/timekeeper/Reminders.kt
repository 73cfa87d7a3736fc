package com.jalrivio.fieldops.timekeeper

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Schedules the reminder with `setAndAllowWhileIdle` + `RTC_WAKEUP`, never at
 * or past the snapshot day's local midnight.
 */
object Reminders {
    private const val REQUEST = 4102
    private const val TAG = "TimekeeperCard"

    private fun pending(ctx: Context): PendingIntent {
        val intent = Intent(ctx, ReminderReceiver::class.java)
        // The request code and intent are fixed, so every call yields the same PendingIntent. That
        // lets cancel() find the armed alarm.
        return PendingIntent.getBroadcast(
            ctx,
            REQUEST,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Next local midnight (day rollover) in epoch ms, or MAX if unknown. */
    fun midnightOf(ctx: Context): Long {
        val snap = CardStore.snapshot(ctx) ?: return Long.MAX_VALUE
        // java.time requires API 26 (O), so older devices get no midnight cap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return Long.MAX_VALUE
        return runCatching {
            // A date that is missing or not ISO yields MAX; a zone that is not valid falls back to
            // the system default. Date D gives 00:00 of D+1 in that zone.
            val today = LocalDate.parse(snap.optString("date"))
            val zone = runCatching { ZoneId.of(snap.optString("zone")) }
                .getOrDefault(ZoneId.systemDefault())
            ZonedDateTime.of(
                today.plusDays(1),
                LocalTime.MIDNIGHT,
                zone,
            ).toInstant().toEpochMilli()
        }.getOrDefault(Long.MAX_VALUE)
    }

    /** Re-arm from current state: one future occurrence, or nothing. */
    fun reschedule(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pending(ctx)
        am.cancel(pi) // always converge to at most one pending alarm
        // The stamp stays 0 whenever this returns without arming an alarm.
        CardStore.setNextAlertAtMs(ctx, 0L)

        val rem = CardStore.reminder(ctx)
        val snap = CardStore.snapshot(ctx)
        val enabled = rem.optBoolean("enabled", false)
        val running = snap?.optBoolean("running", false) == true
        if (!enabled || !running) return

        // The interval is clamped to 5..1440 minutes. Example: 2 becomes 5 (300,000 ms), and 90
        // gives 5,400,000 ms.
        val everyMin = rem.optInt("everyMin", 60).coerceIn(5, 24 * 60)
        val at = System.currentTimeMillis() + everyMin * 60L * 1000L
        if (at >= midnightOf(ctx)) return // never cross midnight

        try {
            // setAndAllowWhileIdle can fire during Doze, but its timing is not exact.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            // Stamp the scheduled fire so ensure() can trust the pending alarm.
            CardStore.setNextAlertAtMs(ctx, at)
        } catch (e: Exception) {
            Log.w(TAG, "reminder alarm not set", e)
        }
    }

    /**
     * Idempotent re-arm for self-repair. Leaves a still-pending future alarm
     * alone; schedules only when none is pending.
     */
    fun ensure(ctx: Context) {
        val nextAt = CardStore.nextAlertAtMs(ctx)
        // A future stamp means an alarm is armed. A stamp of 0 or in the past leads to a
        // reschedule.
        if (nextAt > System.currentTimeMillis()) return
        reschedule(ctx)
    }

    fun cancel(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pending(ctx))
        CardStore.setNextAlertAtMs(ctx, 0L)
    }
}
