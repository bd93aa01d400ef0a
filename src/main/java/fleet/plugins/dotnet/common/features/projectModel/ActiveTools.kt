/*
 * Records and looks up, for each project root, the dotnet CLI and MSBuild to use.
 * setActiveDotnetCli and setActiveMsBuild store an ActiveToolEntity keyed by root and kind, and
 * getActiveDotnetCli and getActiveMsBuild read it back. getActiveUserDotnetCli and
 * getActiveUserMsBuild instead read the first tool of the shared runtime whose provider id is the
 * matching setting's key. The toRuntimeDescription helpers turn setting values into
 * ToolchainDescriptions and give null for paths the host cannot resolve.
 */
package fleet.plugins.dotnet.common.features.projectModel

import com.jetbrains.rhizomedb.lookup
import fleet.api.FileAddress
import fleet.common.FsService
import fleet.common.fileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.SettingsKey
import fleet.kernel.SharedEntity
import fleet.kernel.change
import fleet.kernel.shared
import fleet.plugins.dotnet.common.features.settings.MsBuild
import fleet.plugins.dotnet.common.features.settings.dotnetSettingKey
import fleet.plugins.dotnet.common.features.settings.msBuildSettingKey
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKind
import fleet.toolchain.protocol.ToolchainProperties
import fleet.toolchain.workspace.api.SharedRuntimeEntity
import kotlinx.serialization.Serializable

/**
 * Kind under which both the active CLI entity and the user's dotnet runtime are stored and looked
 * up.
 */
val dotnetRuntimeKind: ToolchainKind = ToolchainKind("dotnet")

val msBuildRuntimeKind: ToolchainKind = ToolchainKind("msbuild")

/**
 * Returns new properties holding the receiver's values plus the "msbuild.version" entry; the
 * receiver itself stays unchanged.
 */
fun ToolchainProperties.withMsBuildVersion(version: String): ToolchainProperties =
  ToolchainProperties(values + ("msbuild.version" to version))

/**
 * A dotnet CLI path from settings as a runtime; null when the path does not resolve.
 */
fun String.toRuntimeDescription(fsService: FsService): ToolchainDescription? =
  fsService.fileAddress(this).getOrNull()?.let { ToolchainDescription(path = it, name = "dotnet") }

/**
 * An MSBuild from settings as a runtime; null when its path does not resolve.
 */
fun MsBuild.toRuntimeDescription(fsService: FsService): ToolchainDescription? =
  fsService.fileAddress(path).getOrNull()?.let {
    // The user's MSBuild version reaches the description only through these properties.
    ToolchainDescription(it, name, ToolchainDescription.emptyProperties.withMsBuildVersion(version))
  }

/**
 * A tool a project root uses: where its executable is.
 */
@Serializable
data class DotnetTool(val fileAddress: FileAddress)

/**
 * The tool of [kind] made active for [root]; one per root and kind.
 */
internal interface ActiveToolEntity : SharedEntity {
  var root: SharedProjectRootEntity
  var kind: ToolchainKind
  var fileAddress: FileAddress
}

/**
 * Writes in one shared change; the entity's key is the pair of root and kind.
 */
private suspend fun setActiveTool(root: SharedProjectRootEntity, kind: ToolchainKind, description: ToolchainDescription) {
  change {
    shared {
      new(root to kind, ActiveToolEntity::class) {
        this.root = root
        this.kind = kind
        fileAddress = description.path
      }
    }
  }
}

/**
 * Filters the root's tools by kind; gives null when no tool of this kind was set for the root.
 */
private fun getActiveTool(root: SharedProjectRootEntity, kind: ToolchainKind): DotnetTool? =
  lookup(ActiveToolEntity::root, root).firstOrNull { it.kind == kind }?.let { DotnetTool(it.fileAddress) }

/**
 * The first tool of the runtime written from [settingsKey]'s value for [root].
 */
private fun getUserTool(root: SharedProjectRootEntity, settingsKey: SettingsKey<*>, kind: ToolchainKind): DotnetTool? =
  lookup(SharedRuntimeEntity::root, root)
    .firstOrNull { it.providerId == ToolchainProviderId(settingsKey.key) && it.kind == kind }
    ?.tools?.firstOrNull()?.let { DotnetTool(it.path) }

suspend fun setActiveDotnetCli(root: SharedProjectRootEntity, description: ToolchainDescription) =
  setActiveTool(root, dotnetRuntimeKind, description)

suspend fun setActiveMsBuild(root: SharedProjectRootEntity, description: ToolchainDescription) =
  setActiveTool(root, msBuildRuntimeKind, description)

fun getActiveDotnetCli(root: SharedProjectRootEntity): DotnetTool? = getActiveTool(root, dotnetRuntimeKind)

fun getActiveMsBuild(root: SharedProjectRootEntity): DotnetTool? = getActiveTool(root, msBuildRuntimeKind)

/**
 * Reads the settings-derived runtime, not the entity setActiveDotnetCli writes: the runtime must
 * have provider id "dotnet.cli" and kind "dotnet".
 */
fun getActiveUserDotnetCli(root: SharedProjectRootEntity): DotnetTool? = getUserTool(root, dotnetSettingKey, dotnetRuntimeKind)

fun getActiveUserMsBuild(root: SharedProjectRootEntity): DotnetTool? = getUserTool(root, msBuildSettingKey, msBuildRuntimeKind)
