/*
 * Registers an Expo module named ExercisePager that exposes one native view, ExercisePagerView.
 * Each React prop and async call is passed directly to a matching setter or method on the view,
 * and the view's resources are released when Expo destroys it.
 */
package app.caltatix.exercisepager

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class ExercisePagerModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ExercisePager")

    View(ExercisePagerView::class) {
      UseCSSProps()
      Events(
        "onPageSelected",
        "onPageScroll",
        "onProgress",
        "onPlaybackEnd",
        "onFirstFrame",
        "onError",
        "onTap",
      )

      // A null pages prop becomes an empty list, so setPages always receives a non-null list.
      Prop("pages") { view: ExercisePagerView, pages: List<PageSpec>? ->
        view.setPages(pages ?: emptyList())
      }
      Prop("index") { view: ExercisePagerView, index: Int ->
        view.setDesiredIndex(index)
      }
      Prop("paused") { view: ExercisePagerView, paused: Boolean ->
        view.setPaused(paused)
      }
      Prop("muted") { view: ExercisePagerView, muted: Boolean ->
        view.setMuted(muted)
      }
      // VideoAlignment.from receives the raw string, null included.
      Prop("videoAlignment") { view: ExercisePagerView, alignment: String? ->
        view.setVideoAlignment(VideoAlignment.from(alignment))
      }
      // When blurBackground is null or omitted, blur defaults to on.
      Prop("blurBackground") { view: ExercisePagerView, blur: Boolean? ->
        view.setBlurBackground(blur ?: true)
      }

      AsyncFunction("seek") { view: ExercisePagerView, position: Double ->
        view.seekActive(position)
      }
      AsyncFunction("setPageImmediate") { view: ExercisePagerView, index: Int ->
        view.jump(index)
      }

      OnViewDestroys { view: ExercisePagerView ->
        view.releaseAll()
      }
    }
  }
}
