// Stand-in for the host IDE's API: project roots, source positions, backend progress, cleanup.
package fleet.api

import fleet.util.UID
import kotlin.time.Duration
import kotlinx.serialization.Serializable

@Serializable
data class ProjectRootId(val id: String) {
  override fun toString(): String = id
}

enum class ProjectRootStatus { LOADING, READY, FAILED }

fun ProjectRootStatus.isReadyForRequests(): Boolean = this == ProjectRootStatus.READY

@Serializable
data class SourcePosition(val file: FileAddress, val line: Int, val column: Int)

@Serializable
data class BackendProgressId(val uid: UID)

enum class BackendProgressState { RUNNING, FINISHED }

@Serializable
data class BackendProgress(
  val id: BackendProgressId,
  val title: String,
  val text: String,
  val details: String,
  val state: BackendProgressState,
  val cancellable: Boolean,
  val indeterminate: Boolean,
  val fraction: Double?,
)

/** Removes a registered path once it has gone unused for [unusedFor]. */
data class CleanupPolicy(val unusedFor: Duration) {
  companion object {
    fun byTimeUnused(unusedFor: Duration): CleanupPolicy = CleanupPolicy(unusedFor)
  }
}
