/*
 * Runs tool synchronization for a project root as a suspend function that takes an optional
 * runtime service entity. Each call builds a new ToolsSyncCollector from the stored providers,
 * toolchain kind, settings key and mapping, and runs it in a fresh coroutine scope. When a service
 * is given, the work runs under tryWithCondition, conditioned on that entity still existing in the
 * database; when it is null, the collector runs with a null service and no condition.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import com.jetbrains.rhizomedb.exists

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.SettingsKey
import fleet.common.topology.ServiceEntity
import fleet.kernel.tryWithCondition
import fleet.plugins.dotnet.workspace.services.DotnetRuntimeService
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKind

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

internal class RuntimeServiceAction<T>(
  private val projectRootEntity: SharedProjectRootEntity,
  private val toolsProvider: suspend CoroutineScope.(DotnetRuntimeService) -> List<ToolchainDescription>,
  private val kind: ToolchainKind,
  private val activeToolProvider: suspend CoroutineScope.(DotnetRuntimeService) -> ToolchainDescription?,
  private val applyActiveTool: suspend CoroutineScope.(ToolchainDescription) -> Unit,
  private val settingsKey: SettingsKey<T>,
  private val settingsToTools: (T) -> List<ToolchainDescription>,
) : suspend (ServiceEntity<*>?) -> Unit {
  override suspend fun invoke(runtimeService: ServiceEntity<*>?) {
    if (runtimeService != null) {
      tryWithCondition({ runtimeService.exists() }) {
        // coroutineScope returns only after every child started by ToolsSyncCollector finishes.
        coroutineScope {
          // The entity is cast unchecked to DotnetRuntimeService, so a non-null entity of any
          // other type throws ClassCastException here; the collector gets this scope as its
          // receiver.
          ToolsSyncCollector(
            projectRootEntity,
            runtimeService as DotnetRuntimeService,
            toolsProvider,
            kind,
            activeToolProvider,
            applyActiveTool,
            settingsKey,
            settingsToTools
          )(this)
        }
      }
    }
    else {
      // With no service, nothing ties the run to an entity's existence.
      coroutineScope {
        ToolsSyncCollector(projectRootEntity, null, toolsProvider, kind, activeToolProvider, applyActiveTool, settingsKey, settingsToTools)(this)
      }
    }
  }
}
