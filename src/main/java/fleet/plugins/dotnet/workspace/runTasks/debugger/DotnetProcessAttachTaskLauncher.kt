/*
 * Turns a process attach run task into a debugger session. The task JSON is decoded, and its
 * process id is paired with this machine's architecture. The result goes to startDotnetDebugger
 * under the workspace plugin's scope.
 */
package fleet.plugins.dotnet.workspace.runTasks.debugger

import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.location
import fleet.kernel.plugins.findPluginScope
import fleet.plugins.dotnet.common.features.debugger.DotnetProcessAttachTask
import fleet.plugins.dotnet.workspace.DotnetWorkspacePlugin
import fleet.plugins.dotnet.workspace.runTasks.DebuggerProcessInfo
import fleet.plugins.dotnet.workspace.runTasks.failedPanelForRunTaskOutsideDotnetDirectory
import fleet.plugins.dotnet.workspace.runTasks.startDotnetDebugger
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Attaches the .NET debugger to the task's process.
 */
internal interface DotnetProcessAttachTaskLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    // A task without a location has no root to start the debugger under, so it gets a failed panel
    // before its JSON is decoded.
    val root = runTask.location ?: return failedPanelForRunTaskOutsideDotnetDirectory(runTask.title)
    val task = jsonIgnoreUnknownKeys.decodeFromJsonElement<DotnetProcessAttachTask>(runTask.task)
    // The task does not tell the process's architecture, so it is taken to be this machine's.
    val info = DebuggerProcessInfo.DotnetAttachInfo(task.processId, System.getProperty("os.arch"))
    // The task's title and working directory pass through unchanged.
    return startDotnetDebugger(runTask.title, root, runTask.workingDir, info, findPluginScope(DotnetWorkspacePlugin))
  }
}
