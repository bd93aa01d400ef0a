/*
 * Starts the runtime sync for a .NET runtime service inside withEntities bound to that service.
 * All providers and callbacks pass through unchanged to runRuntimeSync and then to
 * syncRuntimeTools.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.withEntities
import fleet.plugins.dotnet.workspace.services.DotnetRuntimeService
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKind

import kotlinx.coroutines.CoroutineScope

suspend fun withRuntimeEntity(
    service: DotnetRuntimeService,
    toolsProvider: suspend CoroutineScope.(DotnetRuntimeService) -> List<ToolchainDescription>,
    projectRootEntity: SharedProjectRootEntity,
    kind: ToolchainKind,
    activeToolProvider: suspend CoroutineScope.(DotnetRuntimeService) -> ToolchainDescription?,
    applyActiveTool: suspend CoroutineScope.(ToolchainDescription) -> Unit,
) {
    // Callers get a plain suspend function; the CoroutineScope that the sync needs is created
    // further down, in runRuntimeSync.
    withEntities(service) {
        runRuntimeSync(
            service = service,
            toolsProvider = toolsProvider,
            projectRootEntity = projectRootEntity,
            kind = kind,
            activeToolProvider = activeToolProvider,
            applyActiveTool = applyActiveTool
        )
    }
}
