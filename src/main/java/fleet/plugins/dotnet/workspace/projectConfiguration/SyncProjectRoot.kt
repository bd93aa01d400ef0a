/*
 * Runs the language backend process for a project root's active solution and tracks it in shared
 * entities. syncProjectRoot follows the root's ActiveSolutionFileEntity and calls launchBackend
 * for each solution not listed in old. launchBackend starts the process through the labelled
 * backend controller and records a progress entity and a DotnetBackendEntity. It drops the
 * progress once services arrive and deletes both entities when the process ends.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.HostId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import fleet.common.topology.startProcess
import fleet.kernel.change
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.kernel.shared
import fleet.kernel.waitForNotNull
import fleet.kernel.withEntities
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.common.entities.DotnetBackendEntity
import fleet.plugins.dotnet.common.entities.DotnetBackendServicesContainer
import fleet.plugins.dotnet.common.entities.LaunchDotnetBackendProgressEntity
import fleet.plugins.dotnet.common.getBackendBinDir
import fleet.plugins.dotnet.workspace.ContainerInitializer
import fleet.plugins.dotnet.workspace.DotnetBackendExecutable
import fleet.plugins.dotnet.workspace.DotnetWorkspacePlugin
import fleet.plugins.dotnet.workspace.ProgressInitializer
import fleet.plugins.dotnet.workspace.constants.DotnetBackendStartFailed
import fleet.plugins.smartMode.common.SmartModeProblemSeverity
import fleet.plugins.smartMode.common.createOrUpdateSmartModeProblemEntity
import fleet.plugins.smartMode.common.emptyProblemData
import fleet.plugins.smartMode.common.withCategory
import fleet.plugins.smartMode.common.withTitle
import fleet.plugins.smartMode.protocol.BackendRequirements
import fleet.plugins.smartMode.workspace.BackendControllerEntity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shared by the launches of every root: each launch takes the next value, 1 for the first, and
 * passes it to ContainerInitializer.
 */
private val launches = AtomicInteger()

/**
 * Runs a backend for the root's active solution while there is one; a newly chosen solution
 * replaces it. Solutions in [old], by path segments, are already served and get none.
 */
internal suspend fun syncProjectRoot(projectRootEntity: SharedProjectRootEntity, old: Set<List<String>>, hostId: HostId, configurator: DotnetProjectConfiguratorEntity) {
  // The old check compares path segments; the path string is split on both '/' and '\\', so
  // "src/App.sln" and "src\\App.sln" both give [src, App.sln].
  collect(query { lookupOne(ActiveSolutionFileEntity::root, projectRootEntity) }) { solution ->
    if (solution.fileAddress.path.joinToString().split('/', '\\') !in old) {
      launchBackend(projectRootEntity, solution, hostId, configurator)
    }
  }
}

/**
 * Starts the backend process through the controller registered for the configurator's label. The
 * backend entity lives as long as the process; deleting it stops the process.
 */
private suspend fun launchBackend(root: SharedProjectRootEntity, solution: ActiveSolutionFileEntity, hostId: HostId, configurator: DotnetProjectConfiguratorEntity) {
  // Suspends until a controller with the configurator's label is registered; no backend starts
  // before that.
  val controller = waitForNotNull { lookupOne(BackendControllerEntity::label, configurator.getLabel()) }.controller
  val host = waitForNotNull { Host.lookup(hostId) }
  try {
    coroutineScope {
      with(controller) {
        runBackend(hostId, BackendRequirements()) {
          // The process is bound to this coroutine scope; its arguments are the solution path and
          // the root id.
          val process = host.startProcess(this@coroutineScope, host.fs.getBackendBinDir().child(DotnetBackendExecutable),
                                          listOf(solution.fileAddress.path.joinToString(), root.id.id), emptyMap())
          // Progress and backend entities are created together in one change.
          val (progress, backend) = change {
            shared {
              new(LaunchDotnetBackendProgressEntity::class, ProgressInitializer) to new(DotnetBackendEntity::class) {
                processId = process.processId
                dotnetBackendServicesContainer = new(DotnetBackendServicesContainer::class, ContainerInitializer(solution, launches.incrementAndGet(), root))
              }
            }
          }
          // The progress ends once the backend's first service provider is attached to it.
          val started = launch {
            waitForNotNull { backend.dotnetBackendServicesContainer.services.firstOrNull() }
            change { progress.delete() }
          }
          try {
            withEntities(backend) { process.join() }
          }
          finally {
            // Cleanup order: stop the process, stop waiting for services, then delete whichever
            // entities remain. The progress may already be gone after the first service, and the
            // backend if it was deleted elsewhere.
            process.stop()
            started.cancel()
            // Lets the deletion still run while the scope is being cancelled.
            withContext(NonCancellable) {
              change { listOf(progress, backend).filter { it.exists() }.forEach { delete(it) } }
            }
          }
        }
      }
    }
  }
  catch (e: CancellationException) {
    // Cancellation is rethrown, so it is not reported as a start failure.
    throw e
  }
  catch (e: Exception) {
    // Any other failure is logged and shown as an error problem on the root; the function then
    // returns normally, so syncProjectRoot keeps following the root's solution.
    DotnetWorkspacePlugin.logger.warn { "Backend for ${solution.fileAddress} failed: ${e.message}" }
    change {
      shared {
        createOrUpdateSmartModeProblemEntity(DotnetBackendStartFailed, root, SmartModeProblemSeverity.Error,
                                             emptyProblemData.withCategory("C#").withTitle("ReSharper service failed to start"))
      }
    }
  }
}
