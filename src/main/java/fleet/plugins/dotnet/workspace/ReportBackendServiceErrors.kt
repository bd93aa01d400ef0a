/*
 * Reports exceptions from .NET backend services: for every DotnetBackendControllerService entity,
 * collectDotnetBackendExceptions runs inside durable.
 */
package fleet.plugins.dotnet.workspace

import fleet.kernel.launchOnEachEntity
import fleet.plugins.dotnet.common.services.DotnetBackendControllerService
import fleet.rpc.client.durable
import fleet.workspace.notifications.WorkspaceExceptionReporter

internal suspend fun reportBackendServiceErrors() {
  // One reporter instance is shared by every service's collector.
  val workspaceExceptionReporter = WorkspaceExceptionReporter()

  launchOnEachEntity<DotnetBackendControllerService> { service ->
    durable {
      collectDotnetBackendExceptions(service, workspaceExceptionReporter)
    }
  }
}
