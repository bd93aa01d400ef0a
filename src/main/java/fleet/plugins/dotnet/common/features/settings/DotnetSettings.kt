package fleet.plugins.dotnet.common.features.settings

import fleet.common.settings.SettingsKey
import kotlinx.serialization.Serializable

/**
 * An MSBuild the user set up: its executable (or MSBuild.dll) path, name and version.
 */
@Serializable
data class MsBuild(val path: String, val name: String, val version: String)

/**
 * When a build restores NuGet packages first; with smart mode on, the backend restores them.
 */
@Serializable
enum class NugetRestoreBeforeBuildState { never, force, ifNoSmartMode }

/**
 * MSBuild processes a build may use: 0 for one per processor, 1 or less for a single one.
 */
val dotnetBuildParallelProcessCount: SettingsKey<Int> = SettingsKey("dotnet.build.parallelProcessCount", 0)

val dotnetBuildRestoreBeforeBuild: SettingsKey<NugetRestoreBeforeBuildState> =
  SettingsKey("dotnet.build.restoreBeforeBuild", NugetRestoreBeforeBuildState.ifNoSmartMode)

/**
 * Paths of the dotnet CLIs the user set up; the first one is used.
 */
val dotnetSettingKey: SettingsKey<List<String>> = SettingsKey("dotnet.cli", emptyList())

/**
 * The MSBuilds the user set up; the first one is used.
 */
val msBuildSettingKey: SettingsKey<List<MsBuild>> = SettingsKey("dotnet.msbuild", emptyList())

/**
 * Whether the backend reads and writes .DotSettings files.
 */
val useDotSettingsKey: SettingsKey<Boolean> = SettingsKey("dotnet.useDotSettings", true)
