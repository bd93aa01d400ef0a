/*
 * Remote API that streams the solution's configuration and platform pair and sets it from two
 * plain strings.
 */
package fleet.plugins.dotnet.workspace.services

import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

import kotlinx.coroutines.flow.Flow

@Rpc
interface SolutionConfigurationAndPlatformApi : RemoteApi<Unit> {
  suspend fun subscribe(): Flow<SolutionConfigurationAndPlatform>

  suspend fun setConfigurationAndPlatform(configuration: String, platform: String)
}
