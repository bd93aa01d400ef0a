package fleet.plugins.dotnet.workspace.services

import kotlinx.serialization.Serializable

/**
 * How the backend would start a test process; the paths are the host's own path strings.
 */
@Serializable
class ProcessLaunchSettings(
  val workingDirectory: String,
  val exePath: String,
  val arguments: Array<String>,
  val environmentVariables: Map<String, String>,
)
