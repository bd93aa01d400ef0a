package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.FsService
import fleet.common.fs.SharedProjectRootEntity
import fleet.plugins.dotnet.common.features.projectModel.msBuildRuntimeKind
import fleet.plugins.dotnet.common.features.settings.msBuildSettingKey

internal suspend fun DotnetProjectConfiguratorEntity.serveMsBuildRuntime(
  projectRootEntity: SharedProjectRootEntity,
  fsService: FsService
) {
  // Binds the shared serveRuntime loop to MsBuild through its kind, setting key and description
  // factory, applying the active tool to this root.
  serveRuntime(
    projectRootEntity = projectRootEntity,
    runtimeCategory = msBuildRuntimeKind,
    activeDescriptionProvider = activeToolProvider,
    index = runtimeSetup,
    applyActiveTool = applyActiveTool(projectRootEntity),
    runtimeSettingKey = msBuildSettingKey,
    factory = msBuildDescriptions(fsService)
  )
}
