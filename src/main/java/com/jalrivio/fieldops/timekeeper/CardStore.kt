/*
 * Persists the card's state in one private SharedPreferences file: a JSON snapshot, reminder
 * settings, a queue of pending taps, the last tap seen, the next alert time and a one-shot open
 * value. JSON values are stored as strings and parsed on read. Unparseable text reads as null for
 * the snapshot and as a disabled reminder. queueTap appends to the tap queue and takeTaps drains
 * it. Both are synchronized on this object, so a tap cannot be appended between takeTaps' read and
 * its clear.
 */
package com.jalrivio.fieldops.timekeeper

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lightweight SharedPreferences-backed persistence shared by the card's
 * service, activity and receivers.
 */
object CardStore {
    private const val PREFS = "tk_card"
    private const val K_SNAPSHOT = "snapshot"
    private const val K_REMINDER = "reminder"
    private const val K_TAPS = "pendingTaps"
    private const val K_LAST_TAP_ID = "lastTapId"
    private const val K_LAST_TAP_AT = "lastTapAt"
    private const val K_NEXT_ALERT = "nextAlertAtMs"
    private const val K_OPEN = "openExtra"

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun snapshot(ctx: Context): JSONObject? =
        prefs(ctx).getString(K_SNAPSHOT, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun saveSnapshot(ctx: Context, json: String) =
        prefs(ctx).edit().putString(K_SNAPSHOT, json).apply()

    fun clearSnapshot(ctx: Context) =
        prefs(ctx).edit().remove(K_SNAPSHOT).apply()

    fun reminder(ctx: Context): JSONObject =
        prefs(ctx).getString(K_REMINDER, null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: JSONObject().put("enabled", false)

    fun saveReminder(ctx: Context, json: String) =
        prefs(ctx).edit().putString(K_REMINDER, json).apply()

    // -- tap queue (notification tap may not be able to drive the task) ------

    @Synchronized
    fun queueTap(ctx: Context, id: String, atMs: Long) {
        // If the stored queue is corrupt, a fresh array replaces it and the earlier entries are
        // dropped.
        val arr = runCatching { JSONArray(prefs(ctx).getString(K_TAPS, "[]")) }
            .getOrDefault(JSONArray())
        arr.put(JSONObject().put("id", id).put("atMs", atMs))
        prefs(ctx).edit().putString(K_TAPS, arr.toString()).apply()
    }

    /** Atomically returns and clears the queue. */
    @Synchronized
    fun takeTaps(ctx: Context): String {
        val raw = prefs(ctx).getString(K_TAPS, "[]") ?: "[]"
        prefs(ctx).edit().remove(K_TAPS).apply()
        return raw
    }

    /**
     * An empty queue is stored as "[]", which is two characters, so any longer text means at least
     * one entry is queued.
     */
    fun hasPendingTaps(ctx: Context): Boolean =
        (prefs(ctx).getString(K_TAPS, "[]") ?: "[]").length > 2

    /**
     * Idempotency: a repeat of the same id inside windowMs is reported as a
     * repeat. The tap is recorded either way.
     */
    @Synchronized
    fun isRepeatTap(ctx: Context, id: String, atMs: Long, windowMs: Long): Boolean {
        val p = prefs(ctx)
        val lastId = p.getString(K_LAST_TAP_ID, null)
        val lastAt = p.getLong(K_LAST_TAP_AT, 0L)
        // With the same id, a last tap at 1000, atMs 1400 and windowMs 500, the gap of 400 is
        // under 500, so the tap counts as a repeat. With no earlier tap, lastId is null and the
        // check is false.
        val repeat = lastId == id && (atMs - lastAt) < windowMs
        p.edit().putString(K_LAST_TAP_ID, id).putLong(K_LAST_TAP_AT, atMs).apply()
        return repeat
    }

    // -- ambient reminder bookkeeping ----------------------------------------

    fun nextAlertAtMs(ctx: Context): Long = prefs(ctx).getLong(K_NEXT_ALERT, 0L)

    fun setNextAlertAtMs(ctx: Context, at: Long) =
        prefs(ctx).edit().putLong(K_NEXT_ALERT, at).apply()

    // -- deep-link intent routing --------------------------------------------

    fun setOpenExtra(ctx: Context, value: String?) {
        val e = prefs(ctx).edit()
        if (value == null) e.remove(K_OPEN) else e.putString(K_OPEN, value)
        e.apply()
    }

    fun consumeOpenExtra(ctx: Context): String? {
        val v = prefs(ctx).getString(K_OPEN, null)
        // The value is removed once read, so it is returned only once.
        if (v != null) prefs(ctx).edit().remove(K_OPEN).apply()
        return v
    }
}
