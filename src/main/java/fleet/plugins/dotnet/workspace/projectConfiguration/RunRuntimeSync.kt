/*
 * Wraps syncRuntimeTools in its own coroutine scope, so callers that are not CoroutineScope
 * extensions can start the runtime sync. The call suspends until the sync and any children it
 * starts have finished.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.fs.SharedProjectRootEntity
import fleet.plugins.dotnet.workspace.services.DotnetRuntimeService
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKind

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

internal suspend fun runRuntimeSync(
    service: DotnetRuntimeService,
    toolsProvider: suspend CoroutineScope.(DotnetRuntimeService) -> List<ToolchainDescription>,
    projectRootEntity: SharedProjectRootEntity,
    kind: ToolchainKind,
    activeToolProvider: suspend CoroutineScope.(DotnetRuntimeService) -> ToolchainDescription?,
    applyActiveTool: suspend CoroutineScope.(ToolchainDescription) -> Unit,
) {
    // coroutineScope supplies the CoroutineScope receiver that syncRuntimeTools needs. A failure
    // inside it cancels the scope and is rethrown here.
    coroutineScope {
        syncRuntimeTools(
            service = service,
            toolsProvider = toolsProvider,
            projectRootEntity = projectRootEntity,
            kind = kind,
            activeToolProvider = activeToolProvider,
            applyActiveTool = applyActiveTool
        )
    }
}
