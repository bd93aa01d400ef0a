/*
 * Launches the .NET debugger worker process, registers the .NET run-task contributions, and builds
 * run outputs for launches that fail. startDotnetDebugger finds the project root's
 * DotnetDebugService and picks a worker binary for the host OS and process architecture. It starts
 * the worker through runDotnetProcess, passing port, session and log settings as environment
 * variables, then records a debug session entity on the resulting run node. The failure helpers
 * create a FAILED run node whose output stream carries one message and then ends.
 */
package fleet.plugins.dotnet.workspace.runTasks

import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.isWindows
import fleet.api.exec.ExecApiProcess
import fleet.common.debug.createDebugSessionEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.services.singleService
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.shared
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.plugins.dotnet.common.features.debugger.DotnetProcessAttachTask
import fleet.plugins.dotnet.common.features.debugger.MonoProcessAttachTask
import fleet.plugins.dotnet.common.features.debugger.dotnetDebuggerId
import fleet.plugins.dotnet.common.features.run.DotnetLaunchSettingsRunTask
import fleet.plugins.dotnet.common.features.run.DotnetProjectRunTask
import fleet.plugins.dotnet.common.features.run.DotnetUnitTestRunTask
import fleet.plugins.dotnet.common.getBackendBinDir
import fleet.plugins.dotnet.common.getBundledDotnetRuntime
import fleet.plugins.dotnet.common.getLogDirectory
import fleet.plugins.dotnet.workspace.runTasks.debugger.DotnetProcessAttachTaskLauncher
import fleet.plugins.dotnet.workspace.runTasks.debugger.MonoProcessAttachTaskLauncher
import fleet.plugins.dotnet.workspace.runTasks.launchSettings.DotnetLaunchSettingsLauncher
import fleet.plugins.dotnet.workspace.runTasks.launchSettings.DotnetProjectBuildRunTaskPreprocessor
import fleet.plugins.dotnet.workspace.runTasks.project.DotnetLaunchSettingsBuildRunTaskPreprocessor
import fleet.plugins.dotnet.workspace.runTasks.project.DotnetProjectRunTaskLauncher
import fleet.plugins.dotnet.workspace.runTasks.unitTests.DotnetUnitTestRunTaskLauncher
import fleet.plugins.dotnet.workspace.runTasks.unitTests.DotnetUnitTestRunTaskPreprocessor
import fleet.plugins.dotnet.workspace.services.DotnetDebugService
import fleet.protocol.debug.DebugSessionId
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.util.UID
import fleet.workspace.run.api.RunOutput

import kotlinx.coroutines.channels.Channel

import kotlinx.serialization.json.Json

suspend fun startDotnetDebugger(title: String, sharedProjectRootEntity: SharedProjectRootEntity, workingDir: FileAddress, processInfo: DebuggerProcessInfo, pluginScope: PluginScope): RunOutput {
    val debuggerService = singleService(DotnetDebugService::class, sharedProjectRootEntity)
    // With no DotnetDebugService for this project root, nothing is launched; the caller gets a
    // failed panel explaining the task likely sits outside a dotnet folder.
    if (debuggerService == null) {
        return failedPanelForRunTaskOutsideDotnetDirectory(title)
    }
    // One session id ties together the worker port request, the DebuggerSessionId variable, the
    // attach setup strategy and the debug session entity created below.
    val sessionId = UID.random()
    val port = debuggerService.getWebSocketPortForWorker(sessionId)
    // Polls the host lookup for up to 10000 ms; if the host still cannot be found, error throws
    // IllegalStateException and the launch aborts.
    val exec = waitForNotNullWithTimeoutOrNull(10000L) { Host.lookup(workingDir.hostId) } ?: error("cannot find exec api for $workingDir")
    val backendBinDir = exec.fs.getBackendBinDir()
    val logDir = exec.fs.getLogDirectory()
    // The worker process gets the service port, its log directory, the log configuration file, the
    // session id and the backend host id through its environment.
    val environmentVars = mapOf("DebuggerServicePort" to port.toString(),
                                "FLEET_DEBUGGER_WORKER_DIR" to logDir.child("dotnet.debuggerWorker").joinToString(),
                                "FLEET_DEBUGGER_WORKER_LOG_CONF" to backendBinDir.child("debugger-worker-log.xml").joinToString(),
                                "DebuggerSessionId" to sessionId.id,
                                "BackendHostId" to exec.hostId.toString())


    // An architecture-specific worker is chosen only when attaching to a .NET process on Windows;
    // launches, Mono attaches and all non-Windows hosts use the AnyCpu build.
    val executable = if (exec.os.isWindows && processInfo is DebuggerProcessInfo.DotnetAttachInfo) {
      DebuggerWorkerPlatform.fromProcessArchitecture(processInfo.platform)
    } else DebuggerWorkerPlatform.AnyCpu

    val workerPath = backendBinDir.child(executable.assemblyName)

    val runOutput: RunOutput = if (exec.os == Os.Windows) {
      //applications can be executed as is
      runDotnetProcess(host = exec,
                       title = title,
                       path = workerPath.joinToString(),
                       args = emptyList(),
                       workingDir = workingDir,
                       envVariables = environmentVars,
                       attachForDebug = true,
                       runNodeSetupStrategy = if (processInfo.isAttach()) {
                         // Attach sessions get a setup strategy that holds the debug service and
                         // session id; non-attach sessions use the default run node setup.
                         DotnetDebuggerAttachRunNodeSetupStrategy(debuggerService, sessionId)
                       } else {
                         DefaultRunNodeSetupStrategy
                       },
                       pluginScope = pluginScope)
    }
    else {
      //need to run it with the bundled dotnet host
      val hostPath = exec.getBundledDotnetRuntime()
      runDotnetProcess(host = exec,
                       title = title,
                       path = hostPath.joinToString(),
                       //dotnet host expects arguments like `dotnet exec <path>`
                       args = listOf("exec", workerPath.joinToString()),
                       workingDir = workingDir,
                       envVariables = environmentVars,
                       attachForDebug = true,
                       runNodeSetupStrategy = if (processInfo.isAttach()) {
                         DotnetDebuggerAttachRunNodeSetupStrategy(debuggerService, sessionId)
                       } else {
                         DefaultRunNodeSetupStrategy
                       },
                       pluginScope = pluginScope)
    }
    // The debug session entity is created in shared state only after the worker has started,
    // because it must reference runOutput's run node. processInfo is stored as JSON and the
    // session id is wrapped as a DebugSessionId.
    change {
      shared {
        createDebugSessionEntity(dotnetDebuggerId, runOutput.runNodeEntity, Json.encodeToJsonElement(DebuggerProcessInfo.serializer(), processInfo), DebugSessionId(sessionId), false)
      }
    }
    return runOutput
}

/**
 * Registers one entry per run-task type. Project, launch-settings and unit-test tasks get a
 * launcher, a build or test preprocessor and a DebugSupportEntity. The .NET and Mono
 * process-attach tasks get only a launcher.
 */
fun ContributionScope.createDotnetLauncher() {
  new(DotnetProjectRunTaskLauncher::class) { type = DotnetProjectRunTask.TYPE }
  new(DotnetLaunchSettingsLauncher::class) { type = DotnetLaunchSettingsRunTask.TYPE }

  new(DebugSupportEntity::class) { type = DotnetProjectRunTask.TYPE }
  new(DebugSupportEntity::class) { type = DotnetUnitTestRunTask.TYPE }
  new(DebugSupportEntity::class) { type = DotnetLaunchSettingsRunTask.TYPE }

  new(DotnetProjectBuildRunTaskPreprocessor::class) { type = DotnetProjectRunTask.TYPE }
  new(DotnetLaunchSettingsBuildRunTaskPreprocessor::class) { type = DotnetLaunchSettingsRunTask.TYPE }
  new(DotnetUnitTestRunTaskLauncher::class) { type = DotnetUnitTestRunTask.TYPE }
  new(DotnetUnitTestRunTaskPreprocessor::class) { type = DotnetUnitTestRunTask.TYPE }
  new(DotnetProcessAttachTaskLauncher::class) { type = DotnetProcessAttachTask.TYPE }
  new(MonoProcessAttachTaskLauncher::class) { type = MonoProcessAttachTask.TYPE }
}

/**
 * Uses the run task's title as the panel title.
 */
suspend fun failedPanel(runTask: RunTask, text: String): RunOutput =
  failedPanel(runTask.title, text)

suspend fun failedPanelForRunTaskOutsideDotnetDirectory(title: String): RunOutput =
  failedPanel(title, textForRunTaskOutsideDotnetDirectory())

fun textForRunTaskOutsideDotnetDirectory(): String =
  "Could not launch run task, probably run task is defined outside dotnet folder"

/**
 * Creates the RunNodeEntity in shared state inside one change transaction, already marked FAILED,
 * so it never shows as running. The message is then attached as its output.
 */
suspend fun failedPanel(title: String, text: String): RunOutput {
  val panel = change {
    newShared(RunNodeEntity::class) {
      this.status = RunNodeStatus.FAILED
      this.title = title
    }
  }
  return runOutput(panel, text)
}

/**
 * Wraps the text in an ExecApiProcess built from in-memory channels, so the panel reads like a
 * finished process without one being started.
 */
suspend fun runOutput(panel: RunNodeEntity, text: String): RunOutput {
  val process = run {
    // A buffered channel lets the single send complete without waiting for a reader. Closing it
    // afterwards lets readers take the text and then see end of stream.
    val stdout = Channel<Blob>(capacity = Channel.BUFFERED)
    stdout.send(Blob(text.encodeToByteArray()))
    stdout.close()
    // The stderr channel is closed before anything is sent, so readers see it as empty and already
    // ended.
    val stderr = Channel<Blob>()
    stderr.close()
    ExecApiProcess(stdout, stderr)
  }
  return RunOutput(panel, process)
}
