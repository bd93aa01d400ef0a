/*
 * Finds .NET project roots and serves them for the smart-mode project configurator. Parent
 * directories of matched .sln and .csproj files are cut down to the outermost ones, and each
 * served root is handed to a ServiceLauncher built with this entity. The serve helpers follow
 * reactive queries: the active solution that covers the root, the runtime service lookup for the
 * root, and the smart-mode enablement check. Where collectLatest is used, a newer value cancels
 * work still running for the older one. Backend install records a download request in a change and
 * then waits until a backend service for the host appears.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.parent
import fleet.api.startsWith
import fleet.common.FsService
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.fsService
import fleet.common.settings.SettingsKey
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.queryAsFlow
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.kernel.waitForNotNull
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.common.features.projectModel.dotnetRuntimeKind
import fleet.plugins.dotnet.common.features.projectModel.setActiveDotnetCli
import fleet.plugins.dotnet.common.features.projectModel.toRuntimeDescription
import fleet.plugins.dotnet.common.features.projectModel.withMsBuildVersion
import fleet.plugins.dotnet.common.features.settings.dotnetSettingKey
import fleet.plugins.dotnet.workspace.SmartModeEnabledCheck
import fleet.plugins.dotnet.workspace.hostBackendService
import fleet.plugins.dotnet.workspace.services.DotnetCli
import fleet.plugins.dotnet.workspace.services.DotnetRuntimeService
import fleet.plugins.dotnet.workspace.services.MsBuildDescriptor
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.rpc.client.durable
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKind

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

internal interface DotnetProjectConfiguratorEntity : ProjectConfiguratorEntity {
  var pluginScope: PluginScope

  /**
   * Matches without a parent are dropped, so empty input gives an empty list. Example: matches
   * /a/x.sln, /a/b/y.csproj and /c/z.csproj give parents /a, /a/b and /c, and the result is [/a,
   * /c].
   */
  override suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress> {
    // sorted by path so that a directory always comes before its subdirectories
    val allDiscoveredPaths = matches.mapNotNull { it.parent() }.sortedBy { it.path.joinToString() }

    fun removeSubpaths(paths: List<FileAddress>): List<FileAddress> {
      val pathsWithoutSubpaths = mutableListOf<FileAddress>()
      for(testPath in paths) {
        // A path is kept only if no already-kept path is its prefix, and the sort lets one pass do
        // this with no later removals.
        val hasContainer = pathsWithoutSubpaths.any { knownPath -> testPath.startsWith(knownPath) }
        if(hasContainer.not()) {
          pathsWithoutSubpaths.add(testPath)
        }
      }
      return pathsWithoutSubpaths
    }

    return removeSubpaths(allDiscoveredPaths)
  }

  override suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity): Unit = coroutineScope {
    // Builds a ServiceLauncher for this entity and root and invokes it with the current scope, so
    // this call suspends until every coroutine that the launcher starts in that scope finishes.
    ServiceLauncher(this@DotnetProjectConfiguratorEntity, projectRootEntity)(this)
  }

  suspend fun serveSolutionConfiguration(projectRootEntity: SharedProjectRootEntity) {
    durable {
      queryAsFlow {
        // Picks the first active solution whose parent directory is a prefix of the root's
        // address. When none matches the value is null, filterNotNull drops it, and collectLatest
        // cancels the running solutionConfiguration whenever a new solution is emitted.
        ActiveSolutionFileEntity.each().firstOrNull { solution ->
          solution.fileAddress.parent()?.let { projectRootEntity.fileAddress.startsWith(it) } == true
        }
      }
        .filterNotNull()
        .collectLatest { solution ->
          solutionConfiguration(projectRootEntity, solution)
        }
    }
  }

  suspend fun serveRuntime(projectRootEntity: SharedProjectRootEntity) {
    // Suspends until the root's address resolves to a file system service.
    val fsService = waitForNotNull { projectRootEntity.fileAddress.fsService() }
    // coroutineScope keeps this call suspended until the runtime work started inside it completes,
    // and a failure there cancels the rest.
    coroutineScope {
      serveRuntimeService(projectRootEntity = projectRootEntity, fsService = fsService)
    }
  }

  /**
   * Serves the .NET CLI and the MSBuild toolchains of the root side by side in this scope.
   */
  fun CoroutineScope.serveRuntimeService(projectRootEntity: SharedProjectRootEntity, fsService: FsService) {
    // Launched as a child so that the MSBuild setup below starts without waiting for this call to
    // return.
    launch { serveDotnetRuntime(projectRootEntity, fsService) }
    // Receives this scope, so work that it starts there is tied to the caller's lifetime.
    configureMsBuildRuntime(projectRootEntity, fsService, this)
  }

  /**
   * Each value of the RuntimeServiceLookup query for the root is handled by a RuntimeServiceAction
   * that holds these callbacks and the settings mapping. collectLatest cancels the previous
   * handling when a new value arrives.
   */
  suspend fun <T> serveRuntime(projectRootEntity: SharedProjectRootEntity,
                               kind: ToolchainKind,
                               toolsProvider: suspend (coroutineScope: CoroutineScope, runtimeService: DotnetRuntimeService) -> List<ToolchainDescription>,
                               activeToolProvider: suspend (coroutineScope: CoroutineScope, runtimeService: DotnetRuntimeService) -> ToolchainDescription?,
                               applyActiveTool: suspend (coroutineScope: CoroutineScope, selectedRuntime: ToolchainDescription) -> Unit,
                               settingsKey: SettingsKey<T>,
                               settingsToTools: (settings: T) -> List<ToolchainDescription>) {
    durable {
      queryAsFlow(RuntimeServiceLookup(projectRootEntity))
        .collectLatest(RuntimeServiceAction(projectRootEntity = projectRootEntity,
                            kind = kind,
                            toolsProvider = toolsProvider,
                            activeToolProvider = activeToolProvider,
                            applyActiveTool = applyActiveTool,
                            settingsKey = settingsKey,
                            settingsToTools = settingsToTools))
    }
  }

  suspend fun serveBackend(projectRootEntity: SharedProjectRootEntity): Unit {
    val fsService = waitForNotNull { projectRootEntity.fileAddress.fsService() }
    // Id of the host that serves the root's file system, passed to every enablement handler.
    val hostId = fsService.servingHost.hostId
    val query = query {
      SmartModeEnabledCheck()
    }
    // Builds a fresh BackendEnablementHandler for each emitted enablement value and invokes it
    // with that value.
    collect(query = query) { enabled ->
      BackendEnablementHandler(this@DotnetProjectConfiguratorEntity, hostId, projectRootEntity)(enabled)
    }
  }

  suspend fun installBackend(hostId: HostId) {
    // The download request is recorded first, and then the call suspends until a backend service
    // exists for the host, so it returns only after that service is available.
    change(DownloadRequestEnsurer(hostId))
    waitForNotNull {
      hostBackendService(hostId)
    }
  }

  override fun getId(): ConfiguratorId {
    return ConfiguratorId("Dotnet")
  }

  override fun getLabel(): String {
    return "resharper-content-root"
  }

  override fun getProjectFilePatterns(): List<Pattern> =
    listOfNotNull(
      Pattern(arrayOf("*.sln")),
      Pattern(arrayOf("*.csproj"))
    )
}

/**
 * Serves the .NET CLI runtime toolchain of [projectRootEntity]: discovered and active
 * CLIs come from [DotnetRuntimeService], the selection is stored on the project root,
 * and persisted settings are resolved to runtime descriptions through [fsService].
 */
internal suspend fun DotnetProjectConfiguratorEntity.serveDotnetRuntime(
  projectRootEntity: SharedProjectRootEntity,
  fsService: FsService,
) {
  // None of these callbacks uses its coroutine scope argument, and a missing active CLI gives a
  // null description.
  serveRuntime(
    projectRootEntity = projectRootEntity,
    kind = dotnetRuntimeKind,
    toolsProvider = { _, it -> it.discoverDotnetCli().map(DotnetCli::toDescription) },
    activeToolProvider = { _, it -> it.getActiveDotnetCli()?.toDescription() },
    applyActiveTool = { _, selected -> setActiveDotnetCli(projectRootEntity, selected) },
    settingsKey = dotnetSettingKey,
    // Settings entries that can't be resolved to a runtime are skipped.
    settingsToTools = { raw -> raw.mapNotNull { it.toRuntimeDescription(fsService) } },
  )
}

/**
 * Converts each discovered MSBuild into a description that carries its version, and an empty
 * discovery gives an empty list.
 */
suspend fun DotnetRuntimeService.discoverMsBuildDescriptions(): List<ToolchainDescription> =
    discoverMsBuilds().map(MsBuildDescriptor::toDescription)

/**
 * Null when the runtime service reports no active MSBuild.
 */
suspend fun DotnetRuntimeService.activeMsBuildDescription(): ToolchainDescription? =
    getActiveMsBuild()?.toDescription()

private fun MsBuildDescriptor.toDescription(): ToolchainDescription {
    // Starts from empty properties and adds only the MSBuild version.
    return ToolchainDescription(
        path = path,
        name = name,
        properties = ToolchainDescription.emptyProperties.withMsBuildVersion(version)
    )
}

private fun DotnetCli.toDescription(): ToolchainDescription {
    // Every CLI gets the fixed name dotnet, so descriptions differ only by path, and no properties
    // are set.
    return ToolchainDescription(
        path = path,
        name = "dotnet",
    )
}
