package fleet.plugins.dotnet.common.api

import fleet.api.FsPath
import fleet.api.ProjectRootId
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/**
 * The tools the user chose for a root (null when none) and whether .DotSettings files are used.
 */
@Serializable
data class ReSharperSettings(
  val dotnetCliPath: FsPath?,
  val msBuildPath: FsPath?,
  val useDotSettings: Boolean,
)

@Rpc
interface ReSharperSettingsApi : RemoteApi<Unit> {
  suspend fun getSettings(rootId: ProjectRootId): Flow<ReSharperSettings>
}
