/*
 * Builds a RunTask that runs a .NET build request through the active MSBuild when one is set, and
 * otherwise through the dotnet CLI. createBuildRequestWithMsBuild gathers the tool paths, the
 * parallel-process and restore settings, and the solution configuration and platform from
 * getProperties. It then turns the request kind into an MSBuild target string. Tool-specific
 * switches come first, then properties, target and project file. The task runs in the root project
 * file's parent directory.
 */
package fleet.plugins.dotnet.workspace.build

import com.jetbrains.rhizomedb.lookupOne
import fleet.api.parent
import fleet.common.currentWorkspace
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.services.singleService
import fleet.common.settings.querySettingsKey
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.common.entities.SolutionParametersEntity
import fleet.plugins.dotnet.common.features.build.BuildRequest
import fleet.plugins.dotnet.common.features.projectModel.getActiveDotnetCli
import fleet.plugins.dotnet.common.features.projectModel.getActiveMsBuild
import fleet.plugins.dotnet.common.features.settings.NugetRestoreBeforeBuildState
import fleet.plugins.dotnet.common.features.settings.dotnetBuildParallelProcessCount
import fleet.plugins.dotnet.common.features.settings.dotnetBuildRestoreBeforeBuild
import fleet.plugins.dotnet.common.services.DotnetRunService
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

suspend fun createBuildRequestWithMsBuild(buildRequest: BuildRequest): RunTask {
  val root = requireNotNull(buildRequest.root)

  val activeMsBuild = getActiveMsBuild(root)
  // A null path here sends the request down the dotnet build branch below.
  val msBuildPath = activeMsBuild?.fileAddress?.path?.joinToString()

  val activeDotnetCli = getActiveDotnetCli(root)
  // With no active CLI, the bare command name dotnet is used.
  val dotnetPath = activeDotnetCli?.fileAddress?.path?.joinToString() ?: "dotnet"

  val runService = root.singleService<DotnetRunService>()

  val parallelProcessCount = querySettingsKey(dotnetBuildParallelProcessCount, buildRequest.rootProjectFile)

  val properties = mutableMapOf<String, String>()
  properties.putAll(getProperties(root))

  val target = when (buildRequest) {
    is BuildRequest.ProjectBuildRequest -> {
      // Project paths can only be resolved through a DotnetRunService, so without one this request
      // kind fails with IllegalStateException.
      if (runService == null) {
        error("Not supported for now")
      }
      // Several projects become one ';'-separated target list, for example "A_csproj;B_csproj" for
      // a build target.
      runService.getMsBuildProjectPaths(buildRequest.projectFiles).joinToString(";") {
        it.processProjectPath(buildRequest.target)
      }
    }
    is BuildRequest.SingleProjectBuildRequest -> {
      // Only single-project requests rewrite "Any CPU" to "AnyCPU"; solution and multi-project
      // builds keep the solution's spelling.
      properties.ensurePlatformInProjectStyle()
      buildRequest.target
    }
    is BuildRequest.SolutionBuildRequest -> buildRequest.target
  }

  val args = mutableListOf<String>()

  // A trailing backslash is doubled so it does not escape the character after the value
  for ((key, value) in properties) {
    args.add("/property:${key}=${if (value.endsWith("\\")) "$value\\" else value}")
  }

  args.add("/t:$target")
  // The project or solution file goes last, after every switch.
  args.add(buildRequest.rootProjectFile.path.joinToString())

  if (msBuildPath != null) {
    val commandLine: String
    val arguments: MutableList<String>
    // An MSBuild shipped as a .dll is hosted by dotnet, so the dll path becomes dotnet's first
    // argument.
    if (msBuildPath.endsWith(".dll")) {
      commandLine = dotnetPath
      arguments = mutableListOf(msBuildPath)
    } else {
      commandLine = msBuildPath
      arguments = mutableListOf()
    }

    // A count above 1 gives "/m:N", and 0 gives a bare -maxcpucount; a count of 1 or below zero
    // adds neither.
    if (parallelProcessCount > 1) {
      arguments.add("/m:$parallelProcessCount")
    }

    if (parallelProcessCount == 0) {
      arguments.add("-maxcpucount")
    }

    val restoreState = querySettingsKey(dotnetBuildRestoreBeforeBuild, buildRequest.rootProjectFile)
    // MSBuild restores only when asked, while dotnet build restores unless told not to, hence the
    // inverted check in the other branch.
    if (restoreState.isRestoreRequired()) {
      arguments.add("-restore")
    }

    val task = CommandLineTask(commandLine, arguments + args)
    return RunTask(
      buildRequest.target + " " + buildRequest.title,
      CommandLineTask.TYPE, requireNotNull(buildRequest.rootProjectFile.parent),
      Json.encodeToJsonElement(task))

  } else {
    // This branch passes no parallel-process switch.
    val arguments = mutableListOf("build")

    val restoreState = querySettingsKey(dotnetBuildRestoreBeforeBuild, buildRequest.rootProjectFile)
    if (restoreState.isRestoreRequired().not()) {
      arguments.add("--no-restore")
    }

    val task = CommandLineTask(dotnetPath, arguments + args)
    return RunTask(
      buildRequest.target + " " + buildRequest.title,
      CommandLineTask.TYPE, requireNotNull(buildRequest.rootProjectFile.parent),
      Json.encodeToJsonElement(task))
  }
}


private fun NugetRestoreBeforeBuildState.isRestoreRequired() : Boolean {
  return when (this) {
    NugetRestoreBeforeBuildState.never -> {
      false
    }
    NugetRestoreBeforeBuildState.force -> {
      true
    }
    NugetRestoreBeforeBuildState.ifNoSmartMode -> {
      // Throws if there is no current workspace.
      requireNotNull(currentWorkspace()).smartModeEnabled.not()
    }
  }
}


/**
 * Each of these characters becomes an underscore in a target name.
 */
private val projectPathEscapingChar = setOf('%', '$', '@', ';', '.', '(', ')', '\'')

// Turns a project path into an MSBuild target name, appending the target unless it is "build"
private fun String.processProjectPath(target: String): String {
  val resultProjectPath = StringBuilder()
  for (c in this) {
    // For example "src/App.Core.csproj" with target "Rebuild" gives "src/App_Core_csproj:Rebuild".
    if (c in projectPathEscapingChar) {
      resultProjectPath.append("_")
    } else {
      resultProjectPath.append(c)
    }
  }

  // The comparison ignores case, so "Build" also leaves the target off.
  if (!target.equals("build", true)) {
    resultProjectPath.append(":$target")
  }
  return resultProjectPath.toString()
}

private fun MutableMap<String, String>.ensurePlatformInProjectStyle() {
  val value = get("Platform")
  if (value != null && value.equals("Any CPU", true)) {
    set("Platform", "AnyCPU")
  }
}

private fun getProperties(root: SharedProjectRootEntity): Map<String, String> {
  // Without an active solution or its parameters, no properties are passed.
  val solutionFileEntity = lookupOne(ActiveSolutionFileEntity::root, root) ?: return emptyMap()
  val parameters = lookupOne(SolutionParametersEntity::solution, solutionFileEntity) ?: return emptyMap()

  val result = mutableMapOf<String, String>()
  val configuration = parameters.configuration
  // A value is passed only when the solution offers more than one choice, so a lone configuration
  // or platform is left to MSBuild's default.
  if (parameters.configurations.size > 1 && configuration != null) {
    result["Configuration"] = configuration
  }

  if (parameters.platforms.size > 1) {
    val platform = parameters.platform
    if (platform != null) {
      result["Platform"] = platform
    }
  }
  return result
}
