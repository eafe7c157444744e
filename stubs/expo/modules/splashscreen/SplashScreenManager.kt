package expo.modules.splashscreen

import android.app.Activity

/** Stand-in for Expo's splash screen: there is no splash screen here, so it has no effect. */
object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
