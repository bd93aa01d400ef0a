package fleet.plugins.dotnet.workspace.services

import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

import kotlinx.coroutines.channels.SendChannel

/**
 * Represents the contract of dotnet unit tests launcher api.
 */
@Rpc
interface DotnetUnitTestsApi: RemoteApi<Unit> {
  /**
   * Launch a unit test session described by [request] and notify [output]
   * about the progress.
   */
  suspend fun launch(request: UnitTestLaunchRequest, output: SendChannel<UnitTestEventsBatch>)
}
