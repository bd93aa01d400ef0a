package fleet.plugins.dotnet.workspace

import fleet.common.topology.workspaceApiRegistration
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.Worker
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Looks for solution and project files in each ReSharper content root.
 */
internal class DotnetProjectManagerWorker : Worker {
  override suspend fun start() = launchOnEachSharedProjectRoot()
}

/**
 * Serves the backend download requests in the plug-in's scope.
 */
internal class DotnetObservableDataHolder(private val pluginScope: PluginScope) : Worker {
  override suspend fun start() = watchDownloadRequests(pluginScope)
}

/**
 * Registers the workspace's own APIs (active solution, build, backend settings) for as long as it
 * runs.
 */
internal class DotnetSdkWorkspaceService : Worker {
  override suspend fun start() = coroutineScope {
    workspaceApiRegistration().registerWorkspaceServices(this)
    awaitCancellation()
  }
}

/**
 * Loads each active solution: follows the states of its opened documents.
 */
internal class DotnetProjectLoadWorker : Worker {
  override suspend fun start() = launchOnEachActiveSolutionFile()
}

/**
 * Keeps project properties in step: requests from opened documents, properties from the backend.
 */
internal class SyncPropertiesWorker : Worker {
  override suspend fun start() = coroutineScope {
    launch { launchOnEachDocumentState() }
    loadProjectProperties()
  }
}

/**
 * Attaches backend service providers to their backends and marks Unity solutions.
 */
internal class DotnetProjectConfiguratorWorker : Worker {
  override suspend fun start() = coroutineScope {
    launch { trackServiceProviders() }
    trackUnitySolutions()
  }
}

/**
 * Reports the backends' exceptions to the workspace.
 */
internal class DotnetProjectNotificationWorker : Worker {
  override suspend fun start() = reportBackendServiceErrors()
}
