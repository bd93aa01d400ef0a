/*
 * RPC API that turns a BuildRequest (whole solution, chosen projects or a single project) into a
 * RunTask to run.
 */
package fleet.plugins.dotnet.common.api

import fleet.plugins.dotnet.common.features.build.BuildRequest
import fleet.protocol.run.RunTask
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

@Rpc
interface DotnetBuildApi : RemoteApi<Unit> {
  /**
   * The run task that performs [request].
   */
  suspend fun createBuildRunTask(request: BuildRequest): RunTask
}
