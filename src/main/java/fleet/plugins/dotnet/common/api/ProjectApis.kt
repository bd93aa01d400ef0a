package fleet.plugins.dotnet.common.api

import fleet.api.FileAddress
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/**
 * A project of the solution, named by its project file.
 */
@Serializable
data class FleetDotnetProjectDescriptor(val projectFile: FileAddress)

@Serializable
sealed interface DotnetProjectProperties {
  /**
   * The project is not (or no longer) part of the loaded solution.
   */
  @Serializable
  data object Missing : DotnetProjectProperties

  /**
   * [frameworks] are the target framework monikers; [outputs] the built assemblies.
   */
  @Serializable
  data class Properties(
    val frameworks: Set<String>,
    val isGenerated: Boolean,
    val capabilities: Set<String>,
    val outputs: List<FileAddress>,
  ) : DotnetProjectProperties
}

@Rpc
interface DotnetProjectApi : RemoteApi<Unit> {
  /**
   * The properties of [descriptor], then each change of them.
   */
  suspend fun subscribeProjectProperties(descriptor: FleetDotnetProjectDescriptor): Flow<DotnetProjectProperties>

  /**
   * The assembly a build of [projectFile] for [targetFramework] (the first one when null) produces,
   * or null when it cannot be told.
   */
  suspend fun calculateOutputPath(projectFile: FileAddress, targetFramework: String?): FileAddress?
}

@Rpc
interface DotnetRunApi : RemoteApi<Unit> {
  /**
   * The MSBuild project names (solution folder path included) of [projectFiles], in order.
   */
  suspend fun getMsBuildProjectPaths(projectFiles: List<FileAddress>): List<String>
}
