package expo.modules

import android.app.Application
import android.content.res.Configuration

/** Stand-in for Expo's lifecycle dispatch: no Expo module listens here, so it has no effect. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
