/*
 * Serves the workspace's .NET build API by handing each build request to
 * createBuildRequestWithMsBuild to get its run task.
 */
package fleet.plugins.dotnet.workspace.build

import fleet.plugins.dotnet.common.api.DotnetBuildApi
import fleet.plugins.dotnet.common.features.build.BuildRequest
import fleet.protocol.run.RunTask

class WorkspaceDotnetBuildApi : DotnetBuildApi {
  override suspend fun createBuildRunTask(request: BuildRequest): RunTask {
    return createBuildRequestWithMsBuild(request)
  }
}
