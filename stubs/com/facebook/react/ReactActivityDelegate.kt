package com.facebook.react

import android.app.Activity

/** Stand-in for React Native's delegate: shows the root view of [mainComponentName] as the content. */
open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
  open fun onCreate() {
    val host = (activity.application as ReactApplication).reactHost
    activity.setContentView(host.createRootView(activity, mainComponentName!!))
  }
}
