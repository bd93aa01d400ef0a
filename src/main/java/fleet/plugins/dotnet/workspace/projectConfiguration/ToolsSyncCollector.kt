package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.SettingsKey
import fleet.kernel.queryAsFlow
import fleet.plugins.dotnet.workspace.services.DotnetRuntimeService
import fleet.toolchain.protocol.ToolchainKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

private class ToolsSyncCollector<S : DotnetRuntimeService, T>(
  private val projectRootEntity: SharedProjectRootEntity,
  private val service: S?,
  private val toolsProvider: suspend S.(SharedProjectRootEntity) -> List<T>,
  private val kind: ToolchainKind,
  private val activeToolProvider: suspend S.(SharedProjectRootEntity) -> T?,
  private val applyActiveTool: suspend S.(T) -> Unit,
  private val settingsKey: SettingsKey,
  private val settingsToTools: (Settings) -> List<Pair<String, T>>,
) {
  /**
   * Suspends until the settings flow ends. The launched sync belongs to the given scope, not to
   * this call.
   */
  suspend operator fun invoke(scope: CoroutineScope) {
    val projectDirectory = projectRootEntity.fileAddress
    // Active tool syncing only runs when a runtime service is available
    if (service != null) {
      // Launched so that the active-tool sync runs alongside the settings collection below instead
      // of blocking it.
      scope.launch {
        ActiveToolSync(service, toolsProvider, projectRootEntity, kind, activeToolProvider, applyActiveTool)
      }
    }
    // collectLatest cancels the handling of older settings when newer settings arrive.
    queryAsFlow(SettingsQuery(settingsKey, projectDirectory))
      .collectLatest(SettingsToolsCollector(settingsToTools, projectRootEntity, settingsKey, kind))
  }
}
