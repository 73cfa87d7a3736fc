// Stand-in for React Native's ReactApplication (no registry here serves React Native): the
// Application that owns the JS runtime's host.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
