/*
 * Keeps toolchains of one kind in sync for a project from two sources: a runtime service, when one
 * is given, and a settings value. The runtime part runs in its own coroutine on the caller's
 * scope, so invoke goes on to the settings part without waiting for it.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.SettingsKey
import fleet.kernel.queryAsFlow
import fleet.plugins.dotnet.workspace.services.DotnetRuntimeService
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * T is the type of the value stored under settingsKey; settingsToTools turns one such value into
 * toolchain descriptions.
 */
internal class ToolsSyncCollector<T>(
  private val projectRootEntity: SharedProjectRootEntity,
  private val service: DotnetRuntimeService?,
  private val toolsProvider: suspend CoroutineScope.(DotnetRuntimeService) -> List<ToolchainDescription>,
  private val kind: ToolchainKind,
  private val activeToolProvider: suspend CoroutineScope.(DotnetRuntimeService) -> ToolchainDescription?,
  private val applyActiveTool: suspend CoroutineScope.(ToolchainDescription) -> Unit,
  private val settingsKey: SettingsKey<T>,
  private val settingsToTools: (T) -> List<ToolchainDescription>,
) {
  /**
   * This call suspends while the settings flow is being collected. The launched runtime job
   * belongs to scope and is never awaited here.
   */
  suspend operator fun invoke(scope: CoroutineScope) {
    val projectDirectory = projectRootEntity.fileAddress
    // Active tool syncing only runs when a runtime service is available
    if (service != null) {
      scope.launch {
        withRuntimeEntity(service, toolsProvider, projectRootEntity, kind, activeToolProvider, applyActiveTool)
      }
    }
    // The settings query runs again as a flow, and collectLatest drops an unfinished apply when a
    // newer settings result arrives.
    queryAsFlow { settingsQuery(settingsKey, projectDirectory) }
      .collectLatest { it.applySettingsTools(settingsToTools, projectRootEntity, settingsKey, kind) }
  }
}
