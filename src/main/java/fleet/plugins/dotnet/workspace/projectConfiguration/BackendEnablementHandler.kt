/*
 * Switches the backend for one host and project root: enabling installs it and then syncs the root
 * with an empty set, while disabling stops it.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.api.HostId
import fleet.common.fs.SharedProjectRootEntity
import fleet.plugins.dotnet.workspace.stopBackend
import kotlinx.coroutines.supervisorScope

internal class BackendEnablementHandler(
    private val configurator: DotnetProjectConfiguratorEntity,
    private val hostId: HostId,
    private val projectRootEntity: SharedProjectRootEntity,
) {
    suspend operator fun invoke(enabled: Boolean) {
        if (enabled) {
            configurator.installBackend(hostId)
            // The install finishes before the sync starts, and this scope returns only after any
            // coroutines the sync launches are done.
            supervisorScope {
                syncProjectRoot(projectRootEntity, emptySet(), hostId, configurator)
            }
        } else {
            stopBackend()
        }
    }
}
