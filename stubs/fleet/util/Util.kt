// Stand-in for the host IDE's API: ids, exception events and collection helpers.
package fleet.util

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class UID(val id: String) {
  override fun toString(): String = id

  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}

@Serializable
data class ThrowableHolder(
  val message: String?,
  val className: String,
  val cause: ThrowableHolder?,
  val details: String?,
  val stackTrace: List<String>,
)

/** [details] is the reported text (e.g. a backend's exception), [source] who reported it. */
@Serializable
data class ExceptionEvent(val throwable: ThrowableHolder, val details: String, val source: String)

/** Null when empty, the element when there is one, an error when there are more. */
fun <T> Iterable<T>.singleOrNullOrThrow(): T? {
  val iterator = iterator()
  if (!iterator.hasNext()) return null
  val single = iterator.next()
  require(!iterator.hasNext()) { "More than one element: $single, ${iterator.next()}" }
  return single
}
