// Stand-in for the host IDE's API: run panels and what run tasks can do.
package fleet.common.run.api

import fleet.api.startsWith
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.SharedEntity
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import kotlinx.serialization.json.Json

enum class RunNodeStatus { NOT_STARTED, RUNNING, SUSPEND, STOPPED, SUCCEED, FAILED }

/** A run panel. */
interface RunNodeEntity : SharedEntity {
  var title: String
  var status: RunNodeStatus
}

/** Marks a task type as one that can run under the debugger. */
interface DebugSupportEntity : SharedEntity {
  var type: TaskType
}

val RunTask.debug: Boolean get() = isDebug

val jsonIgnoreUnknownKeys: Json = Json { ignoreUnknownKeys = true }

/** The innermost project root whose folder holds the task's working directory. */
val RunTask.location: SharedProjectRootEntity?
  get() = SharedProjectRootEntity.each()
    .filter { workingDir.startsWith(it.fileAddress) }
    .maxByOrNull { it.fileAddress.path.value.length }
