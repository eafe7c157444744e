package expo.modules

import android.app.Activity
import com.facebook.react.ReactActivityDelegate

/** Stand-in for Expo's wrapper: hands everything to [delegate]. */
class ReactActivityDelegateWrapper(
  activity: Activity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate() = delegate.onCreate()
}
