/*
 * Asks a provider for the active toolchain of a .NET runtime service and hands it to an apply
 * callback.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.plugins.dotnet.workspace.services.DotnetRuntimeService
import fleet.toolchain.protocol.ToolchainDescription

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.runActiveTool(
  service: DotnetRuntimeService,
  activeToolProvider: suspend CoroutineScope.(service: DotnetRuntimeService) -> ToolchainDescription?,
  applyActiveTool: suspend CoroutineScope.(description: ToolchainDescription) -> Unit,
) {
  // A null result ends the call without applying anything.
  val activeDescription = activeToolProvider(service) ?: return
  applyActiveTool(activeDescription)
}
