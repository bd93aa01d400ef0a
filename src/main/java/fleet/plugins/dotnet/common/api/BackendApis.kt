package fleet.plugins.dotnet.common.api

import fleet.kernel.SharedEntity
import fleet.plugins.dotnet.common.services.UnitySolutionTrackerService
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import kotlinx.coroutines.flow.Flow

@Rpc
interface DotnetBackendControllerApi : RemoteApi<Unit> {
  /**
   * The text of each exception the backend reports.
   */
  suspend fun subscribeToDotnetBackendException(): Flow<String>
}

@Rpc
interface UnitySolutionTrackerApi : RemoteApi<Unit> {
  suspend fun isUnityProject(): Boolean
}

/**
 * Marks that the solution [service] tracks is a Unity project.
 */
interface UnitySolutionMarkerEntity : SharedEntity {
  var service: UnitySolutionTrackerService
}
