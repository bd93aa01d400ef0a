package fleet.plugins.dotnet.common.features.run

import fleet.protocol.run.TaskType
import kotlinx.serialization.Serializable

/**
 * Runs the project [projectPath] (relative paths are against the run task's working directory).
 */
@Serializable
data class DotnetProjectRunTask(
  val projectPath: String,
  val solutionPath: String? = null,
  val targetFramework: String? = null,
  val args: List<String> = emptyList(),
) {
  companion object {
    val TYPE = TaskType("dotnet")
  }
}

/**
 * Runs the tests chosen by the filters that are set; [items] add more filter sets, [list] only
 * lists the tests.
 */
@Serializable
data class DotnetUnitTestRunTask(
  val path: String? = null,
  val namespace: String? = null,
  val category: String? = null,
  val testId: String? = null,
  val targetFramework: String? = null,
  val provider: String? = null,
  val items: List<Item> = emptyList(),
  val list: Boolean = false,
  val groupings: List<String> = emptyList(),
  val pathType: String? = null,
) {
  @Serializable
  data class Item(val path: String? = null, val namespace: String? = null, val category: String? = null)

  companion object {
    val TYPE = TaskType("dotnet-test")
  }
}

/**
 * Runs the profile [profileName] of the project's launchSettings.json.
 */
@Serializable
data class DotnetLaunchSettingsRunTask(
  val projectPath: String,
  val profileName: String,
) {
  companion object {
    val TYPE = TaskType("dotnet-launch-settings")
  }
}
