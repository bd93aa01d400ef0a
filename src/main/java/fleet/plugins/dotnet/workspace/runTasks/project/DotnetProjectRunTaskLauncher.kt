/*
 * Launches .NET project run tasks, either as a plain process or under the debugger. `launch`
 * checks the task's location, then decodes the task JSON into a `DotnetProjectRunTask` and passes
 * its fields to the companion functions. The overloads that take string paths make those paths
 * absolute against the run task's working directory, then forward to the `FileAddress` overloads.
 * A plain run without a `DotnetProjectService` in the root falls back to `dotnet run`. Otherwise
 * the project's output path is computed and started either directly or through the dotnet host.
 * Debugging needs both the project and debug services and hands a `DotnetStartInfo` to
 * `startDotnetDebugger`.
 */
package fleet.plugins.dotnet.workspace.runTasks.project

import fleet.api.FileAddress
import fleet.api.parent
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.debug
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.location
import fleet.common.services.singleService
import fleet.kernel.plugins.findPluginScope
import fleet.plugins.dotnet.common.features.projectModel.getActiveDotnetCli
import fleet.plugins.dotnet.common.features.run.DotnetProjectRunTask
import fleet.plugins.dotnet.common.makeDotnetPathFromRunTaskAbsolute
import fleet.plugins.dotnet.common.services.DotnetProjectService
import fleet.plugins.dotnet.workspace.DotnetWorkspacePlugin
import fleet.plugins.dotnet.workspace.runTasks.DebuggerProcessInfo
import fleet.plugins.dotnet.workspace.runTasks.DotnetCoreRuntime
import fleet.plugins.dotnet.workspace.runTasks.failedPanel
import fleet.plugins.dotnet.workspace.runTasks.failedPanelForRunTaskOutsideDotnetDirectory
import fleet.plugins.dotnet.workspace.runTasks.startDotnetDebugger
import fleet.plugins.dotnet.workspace.services.DotnetDebugService
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess

import kotlinx.serialization.json.decodeFromJsonElement

internal interface DotnetProjectRunTaskLauncher : RunTaskLauncher {

  override suspend fun launch(runTask: RunTask): RunOutput {
    // A task with no location ends at once in the outside-directory failure panel. This check
    // comes before the debug branch, so debug tasks need a location too.
    val root = runTask.location
                 ?: return failedPanelForRunTaskOutsideDotnetDirectory(runTask.title)
    if (runTask.debug) {
      return launchDebug(root, runTask)
    }
    // The decoded solution path, project path, target framework and arguments are passed through
    // unchanged; path resolution happens inside the companion overloads.
    val details = jsonIgnoreUnknownKeys.decodeFromJsonElement<DotnetProjectRunTask>(runTask.task)
    return launchDotnetProject(
      root,
      runTask,
      details.solutionPath,
      details.projectPath,
      details.targetFramework,
      details.args
    )
  }

  suspend fun launchDebug(root: SharedProjectRootEntity, runTask: RunTask): RunOutput {
    // Decodes the same `DotnetProjectRunTask` shape as a plain run, so the run and debug paths
    // read identical task JSON.
    val detailsReadingFromRunTask = jsonIgnoreUnknownKeys.decodeFromJsonElement<DotnetProjectRunTask>(runTask.task)
    return launchDebugDotnetProject(
      root,
      runTask,
      detailsReadingFromRunTask.solutionPath,
      detailsReadingFromRunTask.projectPath,
      detailsReadingFromRunTask.targetFramework,
      detailsReadingFromRunTask.args
    )
  }

  companion object {

    suspend fun launchDotnetProject(
      root: SharedProjectRootEntity,
      runTask: RunTask,
      solutionPath: String?,
      projectPath: String,
      targetFramework: String?,
      args: List<String>,
      additionalEnvironment: Map<String, String> = emptyMap()
    ): RunOutput {
      // A relative project path is resolved against the run task's working directory before
      // delegating.
      val finalProjectPath: FileAddress = makeDotnetPathFromRunTaskAbsolute(runTask.workingDir, projectPath)
      return launchDotnetProject(root, runTask, solutionPath, finalProjectPath, targetFramework, args, additionalEnvironment)
    }

    suspend fun launchDotnetProject(
      root: SharedProjectRootEntity,
      runTask: RunTask,
      solutionPath: String?,
      finalProjectPath: FileAddress,
      targetFramework: String?,
      args: List<String>,
      additionalEnvironment: Map<String, String> = emptyMap()
    ): RunOutput {
      val service = root.singleService<DotnetProjectService>()
      val resolvedSolutionPath =
        solutionPath?.let { makeDotnetPathFromRunTaskAbsolute(runTask.workingDir, it) }

      // The service lookup decides the strategy: without it the project is built and run by the
      // dotnet CLI, and with it a prebuilt output is launched.
      if (service == null) {
        // we have not identified an opened solution file in the root, so let's run dotnet from the command line.
        val dotnetPath = getActiveDotnetCli(root)?.fileAddress?.path?.joinToString() ?: "dotnet"
        // For target framework `net8.0` and args `["a"]`, this yields `run --framework net8.0
        // --project <project> -- a`. With a null framework, `listOfNotNull` drops the framework
        // pair entirely. The `--` separates `dotnet run` options from the program's own arguments.
        val finalArgs = listOf("run") +
                        listOfNotNull(targetFramework?.let { framework -> listOf("--framework", framework) })
                          .flatten() +
                        listOf("--project", finalProjectPath.path.joinToString(), "--") +
                        args
        // The process runs in the project's parent directory rather than the task's working
        // directory. `requireNotNull` throws if the project path has no parent.
        return runProcess(
          runTask.title, dotnetPath, finalArgs,
          requireNotNull(finalProjectPath.parent),
          runTask.environment + additionalEnvironment,
          setActiveOnStart = true,
          scope = findPluginScope(DotnetWorkspacePlugin))
      }

      // A null output path, whether the service gave none or there was no path to join, leads to
      // the failure panel below.
      val outputPath =
        service.calculateOutputPath(finalProjectPath, targetFramework)
          ?.path?.joinToString()
      if (outputPath != null) {
        val executeAsIs = calculateExecuteAsIs(outputPath)
        // `bin/App.exe` runs directly with the user's args. `bin/App.dll` is instead passed to the
        // dotnet host.
        if (executeAsIs) {
          return runProcess(
            runTask.title,
            outputPath,
            args,
            runTask.workingDir,
            runTask.environment + additionalEnvironment,
            setActiveOnStart = true,
            scope = findPluginScope(DotnetWorkspacePlugin)
          )
        }
        else {
          val dotnetPath = getActiveDotnetCli(root)?.fileAddress?.path?.joinToString() ?: "dotnet"
          // The .dll comes first, so the host receives `<output.dll> a b` for args `a b`.
          return runProcess(
            runTask.title,
            dotnetPath,
            listOf(outputPath) + args,
            runTask.workingDir,
            runTask.environment + additionalEnvironment,
            setActiveOnStart = true,
            scope = findPluginScope(DotnetWorkspacePlugin)
          )
        }
      }
      else {
        return failedPanel(runTask,
                           "Could not resolve the output path for the project. Did you forget to specify the target framework?")
      }
    }


    suspend fun launchDebugDotnetProject(
      root: SharedProjectRootEntity,
      runTask: RunTask,
      solutionPath: String?,
      projectPath: String,
      targetFramework: String?,
      args: List<String>,
      additionalEnvironment: Map<String, String> = emptyMap()
    ): RunOutput {
      // The solution path is optional and is resolved only when given. The project path is always
      // resolved.
      val finalSolutionPath = solutionPath?.let { makeDotnetPathFromRunTaskAbsolute(runTask.workingDir, it) }
      val finalProjectPath: FileAddress = makeDotnetPathFromRunTaskAbsolute(runTask.workingDir, projectPath)
      return launchDebugDotnetProject(root, runTask, finalSolutionPath, finalProjectPath,
                                      targetFramework, args, additionalEnvironment)
    }

    suspend fun launchDebugDotnetProject(
      root: SharedProjectRootEntity,
      runTask: RunTask,
      solutionPath: FileAddress?,
      projectPath: FileAddress,
      targetFramework: String?,
      args: List<String>,
      additionalEnvironment: Map<String, String> = emptyMap()
    ): RunOutput {
      val runService = root.singleService<DotnetProjectService>()
      val debuggerService = root.singleService<DotnetDebugService>()
      // Unlike a plain run, debugging has no CLI fallback. Both services must be present, or the
      // task fails with a prompt to open the solution.
      if (runService == null || debuggerService == null) {
        return failedPanel(runTask,
                           "Open solution to launch that run task in Solution View")
      }
      else {
        val outputPath =
          runService.calculateOutputPath(projectPath, targetFramework)
            ?.path?.joinToString()
        if (outputPath != null) {
          val executeAsIs = calculateExecuteAsIs(outputPath)
          val dotnetPath = getActiveDotnetCli(root)?.fileAddress?.path?.joinToString() ?: "dotnet"
          // The host path is computed even when `executeAsIs` is true, since the runtime object is
          // always part of the start info.
          val dotnetCoreRuntime = DotnetCoreRuntime(dotnetPath)
          // Working directory, args and the merged environment are converted to the plain strings
          // and arrays the start info takes. `executeAsIs` is passed along instead of choosing
          // between host and direct launch here.
          val startInfo =
            DebuggerProcessInfo.DotnetStartInfo(
              dotnetCoreRuntime,
              outputPath, runTask.workingDir.path.joinToString(),
              args.toTypedArray(),
              runTask.environment + additionalEnvironment,
              arrayOf(), executeAsIs
            )
          return startDotnetDebugger(runTask.title, root, runTask.workingDir, startInfo,
                                     findPluginScope(DotnetWorkspacePlugin))
        }
        else {
          return failedPanel(
            runTask,
            "Could not resolve the output path for the project. Did you forget to specify the target framework?")
        }
      }
    }

    // A .dll output has to be started through the dotnet host; anything else is run directly.
    private fun calculateExecuteAsIs(exePath: String): Boolean {
      // The match ignores case and has no dot, so `App.DLL` gives false, as does any path whose
      // last three letters are `dll`.
      return !exePath.endsWith("dll", ignoreCase = true)
    }
  }
}
