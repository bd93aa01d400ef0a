/*
 * Declares the RPC interface for listing MSBuild and dotnet CLI entries, reading the active ones,
 * and subscribing to a change flow.
 */
package fleet.plugins.dotnet.workspace.services

import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

import kotlinx.coroutines.flow.Flow

@Rpc
interface DotnetRuntimeApi : RemoteApi<Unit> {
    suspend fun discoverMsBuilds(): List<MsBuildDescriptor>
    suspend fun discoverDotnetCli(): List<DotnetCli>
    suspend fun getActiveDotnetCli(): DotnetCli?
    suspend fun getActiveMsBuild(): MsBuildDescriptor?
    suspend fun subscribeChanges(): Flow<Unit>
}
