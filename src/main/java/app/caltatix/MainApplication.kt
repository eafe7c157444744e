/*
 * Prepares the app process for React Native under Expo: it supplies a lazily built React host from
 * the package list, and on creation it sets the release level, loads React Native and notifies
 * Expo modules. Configuration changes are forwarded to Expo too.
 */
package app.caltatix

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access rather than in onCreate.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked yet can be added manually here.
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // The uppercased literal names STABLE, and an unmatched name would also fall back to STABLE,
    // so the result is STABLE either way.
    val releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    DefaultNewArchitectureEntryPoint.releaseLevel = releaseLevel
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
