package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

/** Stand-in for React Native's new-architecture switches; the app sets [releaseLevel]. */
object DefaultNewArchitectureEntryPoint {
  lateinit var releaseLevel: ReleaseLevel
  val fabricEnabled = true
}
