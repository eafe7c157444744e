package com.facebook.react

import expo.modules.kotlin.modules.Module

/** Stand-in for React Native's package: it hands the host its native modules. */
interface ReactPackage {
  fun createModules(): List<Module>
}
