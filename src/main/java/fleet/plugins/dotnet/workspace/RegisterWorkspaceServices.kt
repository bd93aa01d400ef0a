package fleet.plugins.dotnet.workspace

import fleet.common.topology.ApiRegistration
import fleet.common.topology.register
import fleet.plugins.dotnet.common.api.ActiveSolutionApi
import fleet.plugins.dotnet.common.api.DotnetBuildApi
import fleet.plugins.dotnet.common.api.ReSharperSettingsApi
import fleet.plugins.dotnet.workspace.build.WorkspaceDotnetBuildApi
import fleet.plugins.dotnet.workspace.services.WorkspaceActiveSolutionApi
import fleet.plugins.dotnet.workspace.settings.WorkspaceReSharperSettingsApi
import fleet.rpc.remoteApiDescriptor
import kotlinx.coroutines.CoroutineScope

@Suppress("INVISIBLE_MEMBER")
internal fun ApiRegistration.registerWorkspaceServices(scope: CoroutineScope) {
  // Each call creates fresh implementation instances for these APIs.
  register(remoteApiDescriptor<ActiveSolutionApi>(), WorkspaceActiveSolutionApi())
  register(remoteApiDescriptor<DotnetBuildApi>(), WorkspaceDotnetBuildApi())

  if (System.getProperty("fleet.dotnet.isTestMode") == null) {
    register(remoteApiDescriptor<ReSharperSettingsApi>(), WorkspaceReSharperSettingsApi())
  }
}
