package fleet.plugins.dotnet.common.features.debugger

import fleet.protocol.run.TaskType
import kotlinx.serialization.Serializable

/**
 * The debugger of .NET debug sessions.
 */
const val dotnetDebuggerId: String = "dotnet"

/**
 * Attaches the .NET debugger to the local process [processId].
 */
@Serializable
data class DotnetProcessAttachTask(val processId: Int) {
  companion object {
    val TYPE = TaskType("dotnet-attach")
  }
}

/**
 * Attaches to a Mono runtime whose debugger agent listens on [host]:[port].
 */
@Serializable
data class MonoProcessAttachTask(val host: String, val port: Int) {
  companion object {
    val TYPE = TaskType("mono-attach")
  }
}
