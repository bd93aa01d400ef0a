package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.FsService
import fleet.common.fs.SharedProjectRootEntity
import fleet.plugins.dotnet.common.features.projectModel.dotnetRuntimeKind
import fleet.plugins.dotnet.common.features.projectModel.setActiveDotnetCli
import fleet.plugins.dotnet.common.features.projectModel.toRuntimeDescription
import fleet.plugins.dotnet.common.features.settings.dotnetSettingKey
import fleet.plugins.dotnet.workspace.services.DotnetCli
import fleet.plugins.dotnet.workspace.services.DotnetRuntimeService
import fleet.plugins.dotnet.workspace.services.MsBuildDescriptor
import fleet.toolchain.protocol.ToolchainDescription

/**
 * Serves the .NET CLI runtime toolchain of [projectRootEntity]: discovered and active
 * CLIs come from [DotnetRuntimeService], the selection is stored on the project root,
 * and persisted settings are resolved to runtime descriptions through [fsService].
 */
suspend fun DotnetProjectConfiguratorEntity.serveDotnetRuntime(
  projectRootEntity: SharedProjectRootEntity,
  fsService: FsService,
) {
  // The active CLI is read from the service passed to each lambda but written to
  // projectRootEntity, and getActive yields null when the service reports none.
  serveRuntime(
    projectRootEntity = projectRootEntity,
    kind = dotnetRuntimeKind,
    getDescriptions = { it.discoverDotnetCli().map(DotnetCli::toDescription) },
    getActive = { it.getActiveDotnetCli()?.toDescription() },
    selectActive = { selected -> projectRootEntity.setActiveDotnetCli(selected) },
    settingKey = dotnetSettingKey,
    // Settings entries that can't be resolved to a runtime are skipped.
    parsePersisted = { raw -> raw.mapNotNull { it.toRuntimeDescription(fsService) } },
  )
}

/**
 * Keeps discovery order with one description per MSBuild; when nothing is discovered the result is
 * an empty list.
 */
suspend fun DotnetRuntimeService.discoverMsBuildDescriptions(): List<ToolchainDescription> =
    discoverMsBuilds().map(MsBuildDescriptor::toDescription)

/**
 * Null means no MSBuild is active; nothing falls back to a discovered one.
 */
suspend fun DotnetRuntimeService.activeMsBuildDescription(): ToolchainDescription? =
    getActiveMsBuild()?.toDescription()
