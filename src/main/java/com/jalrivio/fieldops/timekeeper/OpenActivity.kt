package com.jalrivio.fieldops.timekeeper

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * A minimal `Activity` launch used to open the app from the card.
 *
 * It records the `tk_open` extra (default "timekeeper"), then foregrounds the
 * app's launch task, and finishes.
 */
class OpenActivity : Activity() {

    companion object {
        const val EXTRA_OPEN = "tk_open"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the extra is absent, "timekeeper" is stored, so the consumer always finds a value
        // after this launch.
        val deepLink = intent?.getStringExtra(EXTRA_OPEN) ?: "timekeeper"
        CardStore.setOpenExtra(applicationContext, deepLink)

        // Plain launch-intent foreground — no deep-link scheme.
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            // NEW_TASK is needed to start from this activity's own task. SINGLE_TOP brings an
            // existing instance forward instead of stacking a new one.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(it)
        }
        // Finishing here means this activity shows no UI of its own.
        finish()
    }
}
