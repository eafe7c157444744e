package app.caltatix.exercisepager

import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import kotlin.math.roundToInt

/**
 * Pages side by side, scrolled so that the page in view fills the pager. Three [PageLayout]s are
 * recycled, page i in slot i % 3, so the page in view and both neighbours are ready for a swipe.
 * One [ExoPlayer] plays the page in view, attached to its slot.
 */
internal class ExercisePagerView(context: Context, appContext: AppContext) :
  ExpoView(context, appContext) {
  private val onPageSelected by EventDispatcher()
  private val onPageScroll by EventDispatcher()
  private val onProgress by EventDispatcher()
  private val onPlaybackEnd by EventDispatcher()
  private val onFirstFrame by EventDispatcher()
  private val onError by EventDispatcher()
  private val onTap by EventDispatcher()

  private val slots = List(3) {
    PageLayout(context).also { slot ->
      addView(slot)
      slot.onFirstFrame = { onFirstFrame(mapOf("index" to index)) }
    }
  }

  private var pages = emptyList<PageSpec>()

  /** The page in view; while there are no pages, the index to show when they come. */
  private var index = 0

  /** The key of the page loaded in [player]: a new key is a new page in view. */
  private var playingKey: String? = null
  private var attached: PageLayout? = null
  private var animator: ObjectAnimator? = null
  private val handler = Handler(Looper.getMainLooper())

  /** Sends onProgress every [PROGRESS_INTERVAL_MS] while the player plays. */
  private val progress = object : Runnable {
    override fun run() {
      val player = player ?: return
      val position = player.currentPosition / 1000.0
      onProgress(mapOf("index" to index, "position" to position, "duration" to player.duration / 1000.0))
      handler.postDelayed(this, PROGRESS_INTERVAL_MS)
    }
  }

  private val listener = object : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
      handler.removeCallbacks(progress)
      if (isPlaying) progress.run()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
      if (playbackState == Player.STATE_ENDED) onPlaybackEnd(mapOf("index" to index))
    }

    override fun onPlayerError(error: PlaybackException) {
      onError(mapOf("index" to index, "message" to error.message))
    }
  }

  /** Plays as soon as a page is loaded, unless the paused prop says otherwise. */
  private var player: ExoPlayer? = ExoPlayer.Builder(context).build().apply {
    addListener(listener)
    playWhenReady = true
  }

  private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent): Boolean {
      animator?.cancel()
      return true
    }

    /** Drags no further than the neighbours of the page in view. */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
      val lowest = maxOf(index - 1, 0) * width
      val highest = minOf(index + 1, pages.size - 1) * width
      scrollTo((scrollX + distanceX.roundToInt()).coerceIn(lowest, highest), 0)
      return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
      show(if (velocityX < 0) index + 1 else index - 1, animated = true)
      return true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
      onTap(mapOf("index" to index))
      return true
    }
  })

  fun setPages(pages: List<PageSpec>) {
    this.pages = pages
    show(index, animated = false)
  }

  fun setDesiredIndex(index: Int) = move(index, animated = true)

  fun jump(index: Int) = move(index, animated = false)

  fun setPaused(paused: Boolean) {
    player?.playWhenReady = !paused
  }

  fun setMuted(muted: Boolean) {
    player?.volume = if (muted) 0f else 1f
  }

  fun seekActive(position: Double) {
    player?.seekTo((position * 1000).toLong())
  }

  fun setVideoAlignment(alignment: VideoAlignment) = slots.forEach { it.alignment = alignment }

  fun setBlurBackground(blur: Boolean) = slots.forEach { it.showsBlurredFill = blur }

  fun releaseAll() {
    handler.removeCallbacks(progress)
    unload()
    player?.release()
    player = null
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (pages.isEmpty()) return false
    val action = event.actionMasked
    // Neither a tap nor a fling: settle on the nearest page.
    if (!gestures.onTouchEvent(event) && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
      show((scrollX + width / 2) / width, animated = true)
    }
    return true
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    val width = right - left
    slots.forEachIndexed { slot, layout ->
      val x = (pageIn(slot) ?: 0) * width
      layout.layout(x, 0, x + width, bottom - top)
    }
    if (changed) scrollTo(index * width, 0)
  }

  override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
    super.onScrollChanged(l, t, oldl, oldt)
    if (width > 0) onPageScroll(mapOf("position" to l / width, "offset" to (l % width).toDouble() / width))
  }

  /** Keeps [index] for pages still to come, else shows that page. */
  private fun move(index: Int, animated: Boolean) {
    if (pages.isEmpty()) this.index = index else show(index, animated)
  }

  /** Makes page [target], clamped, the page in view, and scrolls there. */
  private fun show(target: Int, animated: Boolean) {
    index = target.coerceIn(0, maxOf(pages.size - 1, 0))
    bind()
    animator?.cancel()
    if (animated && width > 0) {
      animator = ObjectAnimator.ofInt(this, "scrollX", index * width).setDuration(SETTLE_MS).apply { start() }
    } else {
      scrollTo(index * width, 0)
    }
  }

  /** Puts the page in view and its neighbours in their slots, and plays. */
  private fun bind() {
    slots.forEachIndexed { slot, layout ->
      val page = pageIn(slot)?.let(pages::get)
      layout.setPoster(page?.thumbnailUri, page?.headerMap.orEmpty())
      layout.visibility = if (page == null) GONE else VISIBLE
    }
    requestLayout()
    play()
  }

  /** The page that [slot] holds: of the page in view and its neighbours, the one that falls in it. */
  private fun pageIn(slot: Int) = (index - 1..index + 1).firstOrNull { it in pages.indices && it % 3 == slot }

  /**
   * Plays the page in view, sending its headers. A new page in view is reported, and shows its
   * poster until the first frame.
   */
  private fun play() {
    val page = pages.getOrNull(index)
    val player = player ?: return
    if (page == null) {
      player.clearMediaItems()
      return unload()
    }
    val layout = slots[index % 3]
    if (attached !== layout) {
      attached?.detach()
      layout.attach(player)
      attached = layout
    }
    if (playingKey != page.key) {
      playingKey = page.key
      onPageSelected(mapOf("index" to index))
      layout.coverWithPoster()
      val http = DefaultHttpDataSource.Factory().setDefaultRequestProperties(page.headerMap)
      player.setMediaSource(
        DefaultMediaSourceFactory(DefaultDataSource.Factory(context, http))
          .createMediaSource(MediaItem.fromUri(page.uri)),
      )
      player.prepare()
    }
  }

  /** Takes the player off its page and forgets what it played. */
  private fun unload() {
    attached?.detach()
    attached = null
    playingKey = null
  }

  private companion object {
    const val PROGRESS_INTERVAL_MS = 250L
    const val SETTLE_MS = 250L
  }
}
