package fleet.plugins.dotnet.workspace.settings

import com.jetbrains.rhizomedb.entity
import fleet.api.ProjectRootId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.querySettingsKey
import fleet.kernel.queryAsFlow
import fleet.kernel.withEntities
import fleet.plugins.dotnet.common.api.ReSharperSettings
import fleet.plugins.dotnet.common.api.ReSharperSettingsApi
import fleet.plugins.dotnet.common.features.projectModel.getActiveUserDotnetCli
import fleet.plugins.dotnet.common.features.projectModel.getActiveUserMsBuild
import fleet.plugins.dotnet.common.features.settings.useDotSettingsKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

class WorkspaceReSharperSettingsApi : ReSharperSettingsApi {
  override suspend fun getSettings(rootId: ProjectRootId): Flow<ReSharperSettings> {
    // Throws when no root entity has this id.
    val root = entity(SharedProjectRootEntity.idAttr, rootId) ?: error("expected root")
    // Read once per call, so later changes to this key produce no new emissions.
    val useDotSettings = querySettingsKey(useDotSettingsKey, root.fileAddress)
    return channelFlow {
      withEntities(root) {

        // emit the current tool paths first, then follow changes of both tools
        send(ReSharperSettings(
          getActiveUserDotnetCli(root)?.fileAddress?.path,
          getActiveUserMsBuild(root)?.fileAddress?.path,
          useDotSettings,
        ))

        // When the CLI changes, collectLatest cancels the inner MSBuild collection and restarts
        // it, so every new pair is sent. A first pair equal to the snapshot is dropped by
        // distinctUntilChanged.
        queryAsFlow { getActiveUserDotnetCli(root) }.collectLatest { dotnetCli ->
          queryAsFlow { getActiveUserMsBuild(root) }.collectLatest { msBuild ->
            send(ReSharperSettings(
              dotnetCli?.fileAddress?.path,
              msBuild?.fileAddress?.path,
              useDotSettings,
            ))
          }
        }
      }
    }.distinctUntilChanged()
  }
}
