package com.facebook.react

import android.content.Context

/** Stand-in: loads no native libraries, it only records that React Native was loaded. */
object ReactNativeApplicationEntryPoint {
  var loaded = false
    private set

  fun loadReactNative(context: Context) {
    loaded = true
  }
}
