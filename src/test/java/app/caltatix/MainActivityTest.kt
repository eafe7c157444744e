/*
 * Robolectric tests that launch MainActivity through the React host and delegate of this build,
 * with no JS. The first test checks that launching sets the STABLE release level, shows the "main"
 * root view and registers ExercisePagerModule under "ExercisePager". The second test checks the
 * back button: the activity finishes on the default SDK, but when SDK_INT is forced to R it moves
 * the task back instead.
 */
package app.caltatix

import android.os.Build
import android.view.ViewGroup
import app.caltatix.exercisepager.ExercisePagerModule
import com.facebook.react.ReactRootView
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * setup() runs the activity through create, start and resume, so its content view is in place
   * when a test reads it.
   */
  private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test
  fun launchShowsMainWithTheExercisePagerModule() {
    val activity = launch()
    val app = activity.application as MainApplication
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
    assertEquals("main", root.moduleName)
    assertTrue(app.reactHost.modules["ExercisePager"] is ExercisePagerModule)
  }

  @Test
  fun backFinishesOnNewAndroidAndMovesTheTaskBackUpToAndroid11() {
    val activity = launch()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)

    // SDK_INT stays forced to R for the rest of this test, so only the second launch sees Android
    // 11; isFinishing false plus a task moved back tells the two paths apart.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    val old = launch()
    old.onBackPressed()
    assertFalse(old.isFinishing)
    assertTrue(shadowOf(old).isTaskMovedToBack)
  }
}
