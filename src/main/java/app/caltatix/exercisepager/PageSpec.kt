package app.caltatix.exercisepager

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** One page as handed over from JS. [key] pairs [id] with [uri]. */
internal class PageSpec : Record {
  @Field
  val id: String = ""

  @Field
  val uri: String = ""

  @Field
  var headers: Map<String, String>? = null
    private set

  @Field
  var thumbnailUri: String? = null
    private set

  /**
   * A new uri under the same id counts as a different page.
   */
  val key: String get() = "$id|$uri"

  val headerMap: Map<String, String> get() = headers.orEmpty()
}
