package app.caltatix.exercisepager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * One paged item, three layers stacked back to front:
 *
 * - a blurred, dimmed copy of the poster, edge to edge;
 * - the player's [textureView], placed by [videoRect];
 * - a thumbnail [poster] that covers the video until its first frame renders.
 */
internal class PageLayout(context: Context) : FrameLayout(context) {
  /**
   * Blur is applied only on Android 12 and later; below that, the downscaled copy from softened is
   * the only softening.
   */
  private val fill = ImageView(context).apply {
    scaleType = ImageView.ScaleType.CENTER_CROP
    alpha = 0.6f
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      setRenderEffect(RenderEffect.createBlurEffect(40f, 40f, Shader.TileMode.CLAMP))
    }
  }
  val textureView = TextureView(context)
  private val poster = ImageView(context).apply {
    scaleType = ImageView.ScaleType.FIT_CENTER
  }

  /** Width:height ratio of the video, updated from the video size and from the poster. */
  private var videoAspect = 9f / 16f

  /** Pixels at the bottom of the page kept free of the video. */
  var bottomInset = 0
    set(value) {
      if (field == value) return
      field = value
      placeVideo()
    }

  var alignment = VideoAlignment.BOTTOM
    set(value) {
      if (field == value) return
      field = value
      placeVideo()
    }

  /** Whether the blurred poster copy shows behind the video. */
  var showsBlurredFill = true
    set(value) {
      if (field == value) return
      field = value
      fill.visibility = if (value) VISIBLE else GONE
    }

  var onFirstFrame: (() -> Unit)? = null

  private var player: ExoPlayer? = null
  private var posterKey: String? = null

  private val listener = object : Player.Listener {
    override fun onRenderedFirstFrame() {
      // Runs onFirstFrame once per poster showing; later first-frame events while the poster is
      // hidden are ignored.
      if (poster.visibility != GONE) {
        poster.visibility = GONE
        onFirstFrame?.invoke()
      }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
      // Unknown sizes report height 0, which would divide by zero.
      if (videoSize.height <= 0) return
      // Uses the pixel aspect ratio, so 1440x1080 with ratio 4/3 gives 1920/1080, about 1.78.
      setVideoAspect(videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height)
    }
  }

  init {
    setBackgroundColor(Color.BLACK)
    // Add order is draw order: fill at the back, poster on top.
    addView(fill, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    addView(poster, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  /** Takes the given size for the page and the fill, and the size of [videoRect] for the video layers. */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val w = MeasureSpec.getSize(widthMeasureSpec)
    val h = MeasureSpec.getSize(heightMeasureSpec)
    setMeasuredDimension(w, h)
    fill.measure(exactly(w), exactly(h))
    val rect = videoRect(w, h)
    textureView.measure(exactly(rect.width()), exactly(rect.height()))
    poster.measure(exactly(rect.width()), exactly(rect.height()))
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    fill.layout(0, 0, right - left, bottom - top)
    placeVideo()
  }

  private fun setVideoAspect(aspect: Float) {
    // Rejects NaN, infinite and non-positive values, and ignores changes under 0.001 so the poster
    // and video estimates don't relayout back and forth.
    if (!aspect.isFinite() || aspect <= 0f || abs(aspect - videoAspect) < 0.001f) return
    videoAspect = aspect
    placeVideo()
  }

  private fun placeVideo() {
    val pageWidth = width
    val pageHeight = height
    // Before the first layout the size is 0; onLayout calls this again.
    if (pageWidth <= 0 || pageHeight <= 0) return
    val rect = videoRect(pageWidth, pageHeight)
    for (child in arrayOf<View>(textureView, poster)) {
      // Remeasures only on a size change, since the setters call this outside a measure pass.
      if (child.measuredWidth != rect.width() || child.measuredHeight != rect.height()) {
        child.measure(exactly(rect.width()), exactly(rect.height()))
      }
      child.layout(rect.left, rect.top, rect.right, rect.bottom)
    }
  }

  /**
   * The largest rect with the video's aspect that fits in the page above [bottomInset], centered
   * horizontally and placed vertically by [alignment]. Falls back to the whole page when there is
   * no room or no aspect.
   */
  private fun videoRect(pageWidth: Int, pageHeight: Int): Rect {
    // An inset of at least the page height leaves no usable height, and the whole page is used.
    val insetClamped = bottomInset.coerceIn(0, max(pageHeight, 0))
    val usableHeight = pageHeight - insetClamped
    if (pageWidth <= 0 || usableHeight <= 0 || videoAspect <= 0f) {
      return Rect(0, 0, max(pageWidth, 0), max(pageHeight, 0))
    }
    // Example: page 1080x1920, inset 200, aspect 9/16: full width needs 1920 > 1720, so height
    // 1720 and width 967.5.
    var width = pageWidth.toFloat()
    var height = width / videoAspect
    if (height > usableHeight) {
      height = usableHeight.toFloat()
      width = height * videoAspect
    }
    val vertical = usableHeight - height
    val top = when (alignment) {
      VideoAlignment.TOP -> 0f
      VideoAlignment.CENTER -> vertical / 2f
      VideoAlignment.BOTTOM -> vertical
    }
    val leftPx = ((pageWidth - width) / 2f).roundToInt()
    val topPx = top.roundToInt()
    // Size and offset are rounded separately; the example gives Rect(56, 0, 1024, 1720).
    return Rect(leftPx, topPx, width.roundToInt() + leftPx, height.roundToInt() + topPx)
  }

  private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

  /**
   * Moves the video output from the current player to [next], or to no player when null. The
   * poster is shown until the new player renders its first frame.
   */
  fun attach(next: ExoPlayer?) {
    // Unhook the old player first so it stops drawing here and its first-frame event can't hide
    // this page's poster.
    player?.let {
      it.removeListener(listener)
      it.clearVideoTextureView(textureView)
    }
    player = next
    poster.visibility = VISIBLE
    next?.let {
      it.addListener(listener)
      it.setVideoTextureView(textureView)
    }
  }

  /** Shows the poster over the video again. */
  fun coverWithPoster() {
    poster.visibility = VISIBLE
  }

  fun setPoster(url: String?, headers: Map<String, String>) {
    // Null and empty URLs share the key "", so rebinding the same poster keeps the current bitmap.
    val key = url.orEmpty()
    if (key == posterKey) return
    posterKey = key
    // Cleared before loading so a recycled view doesn't keep the previous page's images.
    poster.setImageDrawable(null)
    fill.setImageDrawable(null)
    if (url.isNullOrEmpty()) return
    PosterLoader.load(url, headers) { bitmap ->
      // A recycled view may have moved on to another poster while this one downloaded.
      if (posterKey != url) return@load
      poster.setImageBitmap(bitmap)
      fill.setImageBitmap(softened(bitmap))
      // The poster's aspect stands in until the player reports a video size.
      if (bitmap.height > 0) setVideoAspect(bitmap.width.toFloat() / bitmap.height)
    }
  }

  fun detach() = attach(null)

  /** A copy of [source] scaled down so its shorter side is at most [FILL_SHORT_SIDE] pixels. */
  private fun softened(source: Bitmap): Bitmap {
    val shortest = minOf(source.width, source.height)
    // Small images are returned as they are, without a copy.
    if (shortest <= FILL_SHORT_SIDE) return source
    // Example: 1080x1920 gives scale 40/1080, so a 40x71 copy.
    val scale = FILL_SHORT_SIDE.toFloat() / shortest
    return Bitmap.createScaledBitmap(
      source,
      max(1, (source.width * scale).roundToInt()),
      max(1, (source.height * scale).roundToInt()),
      true,
    )
  }

  private companion object {
    /** Shorter side, in pixels, of the poster copy shown behind the video. */
    const val FILL_SHORT_SIDE = 40
  }
}
