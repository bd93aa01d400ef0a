/*
 * Launches three serving coroutines for one project root in the given scope, one each for runtime,
 * solution configuration and backend, and none waits on another.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.fs.SharedProjectRootEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

internal class ServiceLauncher(private val configurator: DotnetProjectConfiguratorEntity, private val projectRootEntity: SharedProjectRootEntity) {
    operator fun invoke(scope: CoroutineScope): Job {
        scope.launch {
            supervisorScope {
                configurator.serveRuntime(projectRootEntity)
            }
        }
        scope.launch {
            supervisorScope {
                configurator.serveSolutionConfiguration(projectRootEntity)
            }
        }
        // Only the backend Job is returned, so cancelling it leaves the runtime and solution
        // configuration coroutines running.
        return scope.launch { configurator.serveBackend(projectRootEntity) }
    }
}
