// Stand-in for React Native's DefaultNewArchitectureEntryPoint (no registry here serves React Native).
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  /** The new architecture's renderer is the app's; the stand-in only hands the flag on. */
  val fabricEnabled: Boolean = true
}
