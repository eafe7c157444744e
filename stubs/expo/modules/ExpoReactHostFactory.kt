package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactPackage

/** Stand-in for Expo's host factory: refuses to build a host before React Native is loaded. */
object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost {
    check(ReactNativeApplicationEntryPoint.loaded) { "loadReactNative was not called" }
    return ReactHost(packageList)
  }
}
