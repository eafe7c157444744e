package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate

/** Stand-in for React Native's default delegate; fabric makes no difference here. */
open class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String,
  fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
