package com.jalrivio.fieldops.timekeeper

/**
 * Module ⇄ card-action-task relay.
 *
 * When the app is foregrounded and the module is registered, a tap is emitted
 * straight to JS — no headless round-trip.
 */
object Relay {
    @Volatile var module: TimekeeperCardModule? = null
    @Volatile var foreground: Boolean = false

    /** When foregrounded, deliver the tap to JS synchronously. Else false. */
    fun tryDeliver(id: String, atMs: Long): Boolean {
        // The volatile field is read once into m, so clearing it at the same time cannot null it
        // mid-call.
        val m = module ?: return false
        if (!foreground) return false
        return try {
            m.emitTap(id, atMs)
            true
        } catch (_: Exception) {
            // False makes the caller fall back to the headless task.
            false
        }
    }
}
