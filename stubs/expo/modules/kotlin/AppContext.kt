// Stand-in for Expo's AppContext (no registry here serves Expo): what a module reaches the app through.
package expo.modules.kotlin

import android.content.Context
import com.facebook.react.ReactHost

class AppContext(val reactContext: Context?, val host: ReactHost)
