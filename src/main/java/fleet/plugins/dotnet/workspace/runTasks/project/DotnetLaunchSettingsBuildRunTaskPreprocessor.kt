/*
 * Decodes a launch settings run task and passes its project path to withProjectBuild with no
 * solution. The build then falls back to the root's active solution, or else to the project alone.
 */
package fleet.plugins.dotnet.workspace.runTasks.project

import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.plugins.dotnet.common.features.run.DotnetLaunchSettingsRunTask
import fleet.plugins.dotnet.workspace.runTasks.launchSettings.withProjectBuild
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Makes a launch settings run task depend on a build of its project.
 */
interface DotnetLaunchSettingsBuildRunTaskPreprocessor : RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunTask =
    runTask.withProjectBuild(jsonIgnoreUnknownKeys.decodeFromJsonElement<DotnetLaunchSettingsRunTask>(runTask.task).projectPath, null)
}
