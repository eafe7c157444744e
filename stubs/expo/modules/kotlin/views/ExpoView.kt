package expo.modules.kotlin.views

import android.content.Context
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext

/** Stand-in for Expo's view base: it knows the [appContext] that its events go through. */
open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context)
