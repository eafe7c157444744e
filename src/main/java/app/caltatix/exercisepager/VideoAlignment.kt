package app.caltatix.exercisepager

/** Where the video sits vertically in the page when it does not fill the full height. */
internal enum class VideoAlignment {
  TOP,
  CENTER,
  BOTTOM;

  companion object {
    /**
     * Matches case-insensitively; null or unknown values give BOTTOM.
     */
    fun from(value: String?) = values().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: BOTTOM
  }
}
