/*
 * Creates the process's one ReactHost in onCreate with a TimekeeperCardModule; activities,
 * services and tests all reach that host by casting the Application to ReactApplication.
 */
package com.jalrivio.fieldops

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.jalrivio.fieldops.timekeeper.TimekeeperCardModule

class MainApplication : Application(), ReactApplication {
  override lateinit var reactHost: ReactHost

  override fun onCreate() {
    super.onCreate()
    // The app's Expo modules, as Expo's autolinking hands them in.
    reactHost = ReactHost(this, listOf(TimekeeperCardModule()))
  }
}
