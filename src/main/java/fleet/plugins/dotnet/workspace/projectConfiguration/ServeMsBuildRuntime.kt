/*
 * Connects the generic runtime serving and settings handling to MSBuild: discovery and active-tool
 * lookups go through the runtime service, and settings are mapped to descriptions with the file
 * service.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.FsService
import fleet.common.fs.SharedProjectRootEntity
import fleet.plugins.dotnet.common.features.projectModel.msBuildRuntimeKind
import fleet.plugins.dotnet.common.features.settings.msBuildSettingKey

internal suspend fun DotnetProjectConfiguratorEntity.serveMsBuildRuntime(
  projectRootEntity: SharedProjectRootEntity,
  fsService: FsService
) {
  // Both providers ignore their first lambda argument and use only the service. Settings use the
  // same key and converter as setup, so both paths yield matching descriptions.
  serveRuntime(
    projectRootEntity = projectRootEntity,
    kind = msBuildRuntimeKind,
    toolsProvider = { _, service -> service.discoverMsBuildDescriptions() },
    activeToolProvider = { _, service -> service.activeMsBuildDescription() },
    applyActiveTool = applyActiveTool(projectRootEntity),
    settingsKey = msBuildSettingKey,
    settingsToTools = msBuildDescriptions(fsService)
  )
}

/**
 * Writes the MSBuild toolchains that the settings name for this root, once.
 */
internal suspend fun setupMsBuildRuntime(projectRootEntity: SharedProjectRootEntity, fsService: FsService) {
  settingsQuery(msBuildSettingKey, projectRootEntity.fileAddress)
    .applySettingsTools(msBuildDescriptions(fsService), projectRootEntity, msBuildSettingKey, msBuildRuntimeKind)
}
