package fleet.plugins.dotnet.workspace.runTasks

import fleet.api.FileAddress
import fleet.api.exec.ExecApiProcess
import fleet.common.run.api.RunNodeStatus
import fleet.common.topology.Host
import fleet.kernel.plugins.PluginScope
import fleet.kernel.queryAsFlow
import fleet.plugins.dotnet.workspace.services.DotnetDebugService
import fleet.util.UID
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.runProcess
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Starts [path] with [args] on [host], in the folder of [workingDir], under a new run panel. With
 * [attachForDebug] the panel is a debug session's, and [runNodeSetupStrategy] sets up what
 * stopping it does.
 */
suspend fun runDotnetProcess(
  host: Host,
  title: String,
  path: String,
  args: List<String>,
  workingDir: FileAddress,
  envVariables: Map<String, String>,
  attachForDebug: Boolean,
  runNodeSetupStrategy: RunNodeSetupStrategy,
  pluginScope: PluginScope,
): RunOutput {
  val output = runProcess(title, path, args, workingDir.copy(hostId = host.hostId), envVariables, setActiveOnStart = true, scope = pluginScope)
  if (attachForDebug) runNodeSetupStrategy.setUp(output, pluginScope)
  return output
}

/**
 * What stopping a debugger worker's run panel does.
 */
sealed class RunNodeSetupStrategy {
  protected abstract suspend fun stop(process: ExecApiProcess)

  /**
   * Waits for the panel to leave RUNNING: STOPPED (the user stopped it) runs [stop], while the
   * worker ending by itself (SUCCEED, FAILED) needs nothing more.
   */
  fun setUp(output: RunOutput, pluginScope: PluginScope) {
    pluginScope.launch {
      val end = queryAsFlow { output.runNodeEntity.status }.first { it != RunNodeStatus.RUNNING }
      if (end == RunNodeStatus.STOPPED) stop(output.execApiProcess)
    }
  }
}

/**
 * Stopping the panel ends the worker process.
 */
object DefaultRunNodeSetupStrategy : RunNodeSetupStrategy() {
  override suspend fun stop(process: ExecApiProcess) {
    process.pid?.let { ProcessHandle.of(it.toLong()).ifPresent(ProcessHandle::destroy) }
  }
}

/**
 * Stopping the panel detaches the worker of [sessionId], leaving the process it attached to running.
 */
class DotnetDebuggerAttachRunNodeSetupStrategy(
  private val debuggerService: DotnetDebugService,
  private val sessionId: UID,
) : RunNodeSetupStrategy() {
  override suspend fun stop(process: ExecApiProcess) = debuggerService.detachWorker(sessionId)
}
