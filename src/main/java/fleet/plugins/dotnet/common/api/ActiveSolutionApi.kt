package fleet.plugins.dotnet.common.api

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

@Rpc
interface ActiveSolutionApi : RemoteApi<Unit> {
  /**
   * Makes [file] the active solution of the root [id]; [forceActivation] also activates the root.
   */
  suspend fun setActiveSolution(id: ProjectRootId, file: FileAddress, forceActivation: Boolean)
}
