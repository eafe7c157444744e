package com.facebook.react

import android.content.Context
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext

/** Stand-in for React Native's host: no JS, the modules of its packages by name. */
class ReactHost(packages: List<ReactPackage>) {
  val modules = packages.flatMap { it.createModules() }.associateBy { it.definition().name }
  val appContext = AppContext(modules)

  fun createRootView(context: Context, moduleName: String) = ReactRootView(context, moduleName)
}

/** Stand-in for the root view that JS would render [moduleName] into. */
class ReactRootView(context: Context, val moduleName: String) : FrameLayout(context)
