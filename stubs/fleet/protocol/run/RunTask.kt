// Stand-in for the host IDE's API: run tasks.
package fleet.protocol.run

import fleet.api.FileAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class TaskType(val id: String) {
  override fun toString(): String = id
}

/** [task] is the type's own JSON; [dependencies] run before it; [isDebug] asks for a debug run. */
@Serializable
data class RunTask(
  val title: String,
  val type: TaskType,
  val workingDir: FileAddress,
  val task: JsonElement,
  val environment: Map<String, String> = emptyMap(),
  val dependencies: List<RunTask> = emptyList(),
  val isDebug: Boolean = false,
)

@Serializable
data class CommandLineTask(val commandLine: String, val args: List<String>) {
  companion object {
    val TYPE = TaskType("command")
  }
}
