/*
 * Reads the project's launch settings file, picks the named profile, and hands the profile's
 * arguments and environment to the project launcher. The task's debug flag chooses between the
 * debug and run entry points. A file that can't be read and a profile that isn't found each end in
 * a failed panel. The two private classes only give the JSON shape, with defaults so that absent
 * keys still decode.
 */
package fleet.plugins.dotnet.workspace.runTasks.launchSettings

import fleet.api.child
import fleet.api.parent
import fleet.common.fs.fsService
import fleet.common.run.api.debug
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.location
import fleet.plugins.dotnet.common.features.run.DotnetLaunchSettingsRunTask
import fleet.plugins.dotnet.common.makeDotnetPathFromRunTaskAbsolute
import fleet.plugins.dotnet.workspace.runTasks.failedPanel
import fleet.plugins.dotnet.workspace.runTasks.failedPanelForRunTaskOutsideDotnetDirectory
import fleet.plugins.dotnet.workspace.runTasks.project.DotnetProjectRunTaskLauncher
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Runs a profile of the project's Properties/launchSettings.json as a project run: with the
 * profile's command line arguments, and its environment variables plus its application URL as
 * ASPNETCORE_URLS.
 */
internal interface DotnetLaunchSettingsLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    val root = runTask.location ?: return failedPanelForRunTaskOutsideDotnetDirectory(runTask.title)
    val details = jsonIgnoreUnknownKeys.decodeFromJsonElement<DotnetLaunchSettingsRunTask>(runTask.task)
    val project = makeDotnetPathFromRunTaskAbsolute(runTask.workingDir, details.projectPath)
    // The file sits in Properties beside the project file. A project path with no parent gives
    // null and so the failed panel below.
    val file = project.parent?.child("Properties")?.child("launchSettings.json")
    // A null file, no file system service or a failed read all fall to the same failed panel.
    val text = file?.fsService()?.readFile(file.path)?.getOrNull()?.decodeToString()
               ?: return failedPanel(runTask, "Could not read the launch settings of ${details.projectPath}")
    // An absent profiles key decodes as an empty map, so the profile is then not found. Malformed
    // JSON throws out of the launch instead.
    val profile = jsonIgnoreUnknownKeys.decodeFromString<LaunchSettings>(text).profiles[details.profileName]
                  ?: return failedPanel(runTask, "Launch profile '${details.profileName}' is not found in $file")
    // For example, --port 5000 "my file" gives --port, 5000 and my file. Empty quotes give an
    // empty argument, and with no commandLineArgs the list is empty.
    val args = profile.commandLineArgs?.let { line -> argument.findAll(line).map { it.groups[1]?.value ?: it.value }.toList() }.orEmpty()
    // A variable the profile sets itself wins over the application URL.
    val environment = listOfNotNull(profile.applicationUrl?.let { "ASPNETCORE_URLS" to it }).toMap() + profile.environmentVariables
    // Both branches pass the same project, arguments and environment; only the entry point
    // differs.
    return if (runTask.debug) DotnetProjectRunTaskLauncher.launchDebugDotnetProject(root, runTask, null, project, null, args, environment)
    else DotnetProjectRunTaskLauncher.launchDotnetProject(root, runTask, null, project, null, args, environment)
  }
}

/**
 * Only profiles is read; other top-level keys are dropped by jsonIgnoreUnknownKeys.
 */
@Serializable
private class LaunchSettings(val profiles: Map<String, LaunchProfile> = emptyMap())

/**
 * Every field has a default, so a profile with none of these keys gives no arguments, no variables
 * and no URL.
 */
@Serializable
private class LaunchProfile(
  val commandLineArgs: String? = null,
  val environmentVariables: Map<String, String> = emptyMap(),
  val applicationUrl: String? = null,
)

// One argument: a quoted one (without its quotes) or a run of non-blank characters.
private val argument = Regex("\"([^\"]*)\"|\\S+")
