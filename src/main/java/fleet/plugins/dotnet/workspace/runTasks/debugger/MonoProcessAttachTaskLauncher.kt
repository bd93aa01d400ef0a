/*
 * Takes the same path as the .NET process attach launcher, but the decoded task gives the host and
 * port of a Mono debugger agent rather than a process id. No architecture is read from this
 * machine.
 */
package fleet.plugins.dotnet.workspace.runTasks.debugger

import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.location
import fleet.kernel.plugins.findPluginScope
import fleet.plugins.dotnet.common.features.debugger.MonoProcessAttachTask
import fleet.plugins.dotnet.workspace.DotnetWorkspacePlugin
import fleet.plugins.dotnet.workspace.runTasks.DebuggerProcessInfo
import fleet.plugins.dotnet.workspace.runTasks.failedPanelForRunTaskOutsideDotnetDirectory
import fleet.plugins.dotnet.workspace.runTasks.startDotnetDebugger
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Attaches the debugger to the Mono debugger agent the task names.
 */
internal interface MonoProcessAttachTaskLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    // Without a location there is no root for the debugger, so the task ends in a failed panel.
    val root = runTask.location ?: return failedPanelForRunTaskOutsideDotnetDirectory(runTask.title)
    // Unknown keys in the task JSON are ignored, so extra fields do not break decoding.
    val task = jsonIgnoreUnknownKeys.decodeFromJsonElement<MonoProcessAttachTask>(runTask.task)
    val info = DebuggerProcessInfo.MonoAttachInfo(task.host, task.port)
    return startDotnetDebugger(runTask.title, root, runTask.workingDir, info, findPluginScope(DotnetWorkspacePlugin))
  }
}
