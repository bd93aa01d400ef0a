/*
 * Publishes the runtime service's toolchains to the database once, then re-applies the active tool
 * each time the service reports a change. The tool list is fetched first and then written in one
 * change, under a provider id built from the provider's presentable name. Because it collects with
 * collectLatest, the call stays suspended for as long as the change flow runs.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.change
import fleet.plugins.dotnet.workspace.services.DotnetRuntimeService
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKind
import fleet.toolchain.workspace.api.createOrUpdateSharedRuntimeEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal suspend fun CoroutineScope.syncRuntimeTools(
    service: DotnetRuntimeService,
    toolsProvider: suspend CoroutineScope.(DotnetRuntimeService) -> List<ToolchainDescription>,
    projectRootEntity: SharedProjectRootEntity,
    kind: ToolchainKind,
    activeToolProvider: suspend CoroutineScope.(DotnetRuntimeService) -> ToolchainDescription?,
    applyActiveTool: suspend CoroutineScope.(ToolchainDescription) -> Unit,
) {
  val runtimeProviderId = ToolchainProviderId(service.provider.presentableName)

  val fetchedTools = toolsProvider(service)
  change {
    createOrUpdateSharedRuntimeEntity(
      projectRootEntity = projectRootEntity,
      fetchedTools = fetchedTools,
      toolchainProviderId = runtimeProviderId,
      kind = kind
    )
  }


  // Re-apply the active tool whenever the runtime service reports a change
  service.subscribeChanges()
    .collectLatest {
      // collectLatest cancels a re-application that is still running when a newer change arrives,
      // so only the latest one completes.
      runActiveTool(service, activeToolProvider, applyActiveTool)
    }
}
