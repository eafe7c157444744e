/*
 * Robolectric tests that drive the pager the way JS would, through the AppContext's setProp and
 * call. Each test mounts one view, serves a bundled video and a generated poster from a local HTTP
 * server, and records every declared event that the view dispatches. Touches are sent as
 * MotionEvents. The main looper only runs when a test idles it, so steps that wait on the player's
 * or loaders' threads poll with until.
 */
package app.caltatix.exercisepager

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import app.caltatix.MainActivity
import app.caltatix.MainApplication
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.AppContext
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExercisePagerViewTest {
  /**
   * The server has two files: the bundled test video, and a 40×80 PNG encoded at start-up, so a
   * poster decodes as a real 1:2 image.
   */
  private val files = mapOf(
    "/video.mp4" to javaClass.getResourceAsStream("/app/caltatix/video.mp4")!!.readBytes(),
    "/poster.png" to ByteArrayOutputStream().also {
      ImageIO.write(BufferedImage(40, 80, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray(),
  )

  /** Path and Authorization header of each request. */
  private val requests = CopyOnWriteArrayList<Pair<String, String?>>()
  private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  /**
   * Port 0 lets the OS pick a free port, and page() reads it back from server.address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  private lateinit var appContext: AppContext
  private lateinit var view: View

  @Before
  fun mount() {
    // Logs each request, then answers 200 with the file's bytes, or 404 for an unknown path; a
    // length of -1 tells HttpServer that no body follows.
    server.createContext("/") { exchange ->
      val path = exchange.requestURI.path
      requests += path to exchange.requestHeaders.getFirst("Authorization")
      val body = files[path]
      exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
      body?.let { exchange.responseBody.write(it) }
      exchange.close()
    }
    server.start()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    appContext = (activity.application as MainApplication).reactHost.appContext
    // The view is created through AppContext and added under the root view, so that it gets laid
    // out with a real size.
    view = appContext.createView(activity, "ExercisePager")
    (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).addView(view)
    // The stub AppContext passes on only the events that the ExercisePager view declares.
    appContext.eventListener = { _, name, payload -> events += name to payload }
    // Lets the layout requested by addView run, so view.width and view.height are non-zero when a
    // test begins.
    idle(10)
  }

  @After
  fun unmount() {
    // If the test has already destroyed the view, destroyView finds no definition and does
    // nothing.
    appContext.destroyView(view)
    server.stop(0)
  }

  /** A poster URL of its own, so that no poster cached in an earlier test stands in. */
  private fun page(id: String, path: String = "/video.mp4") = "http://127.0.0.1:${server.address.port}".let {
    // The nanoTime query makes each URL new, while the server still matches the path /poster.png.
    val poster = "$it/poster.png?${System.nanoTime()}"
    // The Authorization header carries the page id, so page("a") logs its video request as
    // ("/video.mp4", "a").
    mapOf("id" to id, "uri" to it + path, "headers" to mapOf("Authorization" to id), "thumbnailUri" to poster)
  }

  /**
   * The pager adds its three PageLayouts first, so page i sits in child i % 3; for example, page 4
   * is in child 1.
   */
  private fun slot(index: Int) = (view as ViewGroup).getChildAt(index % 3) as PageLayout

  private fun player() = ReflectionHelpers.getField<ExoPlayer?>(view, "player")

  private fun named(name: String) = events.filter { it.first == name }.map { it.second }

  /**
   * idleFor also moves the looper's fake clock forward, which is what lets the 250 ms progress and
   * settle timers fire.
   */
  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** Idles the main looper in small steps while the player's and loaders' threads run. */
  private fun until(condition: () -> Boolean) {
    // Wall-clock time, because the player and loader threads run in real time, not on the looper's
    // clock.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline)
      Thread.sleep(3)
      idle(10)
    }
  }

  private fun touch(action: Int, x: Float, time: Long) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 100f, 0))
  }

  @Test
  fun pagesShowTheirPostersAndThePageInViewPlaysWithItsHeaders() {
    appContext.setProp(view, "pages", listOf(page("a"), page("b")))
    // Both posters load, because bind also fills the slot of the page next to the one in view.
    until { (0..1).all { (slot(it).getChildAt(2) as ImageView).drawable != null } }
    // Page a's header reaches the video request, and b's poster is fetched even though b is not in
    // view.
    until { ("/video.mp4" to "a") in requests && ("/poster.png" to "b") in requests }

    appContext.setProp(view, "pages", null)
    assertTrue((0..2).all { slot(it).visibility == View.GONE })
    assertNull(slot(0).textureView.surfaceTextureListener)
  }

  @Test
  fun swipeIndexAndSetPageImmediateChangeThePageInView() {
    // An index given before there are any pages is kept, and setPages then shows page 2 without
    // animation.
    appContext.setProp(view, "index", 2.0)
    appContext.setProp(view, "pages", listOf(page("a"), page("b"), page("c")))
    assertEquals(mapOf("index" to 2), named("onPageSelected").last())
    assertEquals(2 * view.width, view.scrollX)

    appContext.call(view, "setPageImmediate", 0.0)
    assertEquals(0, view.scrollX)
    touch(MotionEvent.ACTION_DOWN, 300f, 0)
    // This drags 250 pixels left in 20 ms steps; the up comes 400 ms after the last move, too late
    // for a fling, so the pager settles on (scrollX + width / 2) / width, which is page 1.
    for (step in 1..5) touch(MotionEvent.ACTION_MOVE, 300f - 50 * step, 20L * step)
    touch(MotionEvent.ACTION_UP, 50f, 500)
    // Long enough for the 250 ms settle animation to finish.
    idle(500)
    assertEquals(view.width, view.scrollX)
    assertEquals(mapOf("index" to 1), named("onPageSelected").last())
    // Halfway through the drag, onPageScroll gives position 0 with an offset fraction above 0.5.
    assertTrue(named("onPageScroll").any { it["position"] == 0 && it["offset"] as Double > 0.5 })

    appContext.setProp(view, "index", 2.0)
    idle(500)
    assertEquals(2 * view.width, view.scrollX)
    assertEquals(mapOf("index" to 2), named("onPageSelected").last())
  }

  @Test
  fun aTapSendsTheIndexInView() {
    appContext.setProp(view, "pages", listOf(page("a")))
    // A down and an up at the same point 50 ms apart make a single tap.
    touch(MotionEvent.ACTION_DOWN, 100f, 0)
    touch(MotionEvent.ACTION_UP, 100f, 50)
    assertEquals(listOf(mapOf("index" to 0)), named("onTap"))
  }

  @Test
  fun playbackPausesSeeksReportsProgressEndsAndFails() {
    // Page b points at a path that the server answers with 404, which the end of this test uses.
    appContext.setProp(view, "pages", listOf(page("a"), page("b", "/missing.mp4")))
    appContext.setProp(view, "muted", true)
    assertEquals(0f, player()!!.volume)
    // More than two onProgress events show that the 250 ms progress loop runs during playback.
    until { named("onProgress").size > 2 }

    // Pausing ends isPlaying, and the listener then removes the progress callback, so a second of
    // idling adds no events.
    appContext.setProp(view, "paused", true)
    idle(10)
    val reported = named("onProgress").size
    idle(1000)
    assertEquals(reported, named("onProgress").size)

    // Seeks to 1.5 s while paused, then plays to the end; the view reports the player's
    // milliseconds as seconds, so the clip's duration comes out as 2.0.
    appContext.call(view, "seek", 1.5)
    appContext.setProp(view, "paused", false)
    until { named("onPlaybackEnd").isNotEmpty() }
    assertEquals(mapOf("index" to 0), named("onPlaybackEnd").single())
    val afterSeek = named("onProgress").drop(reported)
    assertTrue(afterSeek.all { it["position"] as Double >= 1.5 && it["duration"] == 2.0 })

    // Jumping to page b loads /missing.mp4, and its 404 comes back as onError with index 1.
    appContext.call(view, "setPageImmediate", 1.0)
    until { named("onError").isNotEmpty() }
    assertEquals(1, named("onError").single()["index"])
  }

  @Test
  fun firstFrameAndLookFollowTheVideo() {
    // Registers a fake AVC decoder with Robolectric and clears media3's decoder cache, so that the
    // player can find a decoder for the video.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc").setCapabilities(
      CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 36))
        .setColorFormats(IntArray(0)).build(),
    ).build())
    ShadowMediaCodec.addDecoder("test.avc", ShadowMediaCodec.CodecConfig(4096, 4096) { _, _ -> })
    MediaCodecUtil.clearDecoderInfoCache()

    appContext.setProp(view, "videoAlignment", "Center")
    appContext.setProp(view, "blurBackground", false)
    appContext.setProp(view, "pages", listOf(page("a"), page("b")))
    // With blurBackground set to false, child 0 of every slot is hidden.
    assertTrue((0..2).all { slot(it).getChildAt(0).visibility == View.GONE })
    val texture = slot(0).textureView
    // Until the video's size is known, the texture matches the 1:2 poster: full height, and half
    // that height in width.
    until { texture.height == view.height && texture.width == view.height / 2 }

    // Robolectric creates no surface, so the test hands one to the texture's listener itself.
    texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 64, 36)
    until { named("onFirstFrame").isNotEmpty() }
    assertEquals(mapOf("index" to 0), named("onFirstFrame").single())
    // Once the 64×36 video size is known, fitting it to the width gives a height of width × 36 /
    // 64 (180 for a width of 320), centred with equal margins above and below.
    val height = view.width * 36 / 64
    until { texture.height == height }
    assertEquals((view.height - height) / 2, texture.top)
  }

  @Test
  fun destroyReleasesThePlayerAndStopsProgress() {
    appContext.setProp(view, "pages", listOf(page("a")))
    until { named("onProgress").isNotEmpty() }
    val player = player()!!
    // Destroying the view should stop the progress loop, release the player and detach the
    // texture.
    appContext.destroyView(view)
    val reported = named("onProgress").size
    idle(1000)
    assertEquals(reported, named("onProgress").size)
    assertTrue(player.isReleased)
    assertNull(slot(0).textureView.surfaceTextureListener)
  }
}
