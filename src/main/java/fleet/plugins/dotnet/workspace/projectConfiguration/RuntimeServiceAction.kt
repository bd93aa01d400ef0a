package fleet.plugins.dotnet.workspace.projectConfiguration

import com.jetbrains.rhizomedb.exists

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.SettingsKey
import fleet.common.topology.ServiceEntity
import fleet.kernel.tryWithCondition
import fleet.plugins.dotnet.workspace.services.DotnetRuntimeService
import fleet.toolchain.protocol.ToolchainKind

import kotlinx.coroutines.coroutineScope

internal class RuntimeServiceAction(
  private val projectRootEntity: SharedProjectRootEntity,
  private val toolsProvider: (project: Project, activeTool: Tool, availableTools: List<Tool>) -> Unit,
  private val kind: ToolchainKind,
  private val activeToolProvider: ActiveToolProvider,
  private val applyActiveTool: ApplyActiveTool,
  private val settingsKey: SettingsKey,
  private val settingsToTools: (ToolchainSettings) -> List<Tool>,
) : suspend (ServiceEntity?) -> Unit {
  override suspend fun invoke(runtimeService: ServiceEntity?) {
    // A non-null service must be a DotnetRuntimeService, or the cast below throws
    // ClassCastException.
    if (runtimeService != null) {
      // The runtime scope is run under runtimeService.exists(), so its work depends on that entity
      // still existing.
      tryWithCondition({ runtimeService.exists() }) {
        // coroutineScope returns only after every child started by serveRuntimeScope finishes.
        coroutineScope {
          serveRuntimeScope(
            projectRootEntity,
            runtimeService as DotnetRuntimeService,
            toolsProvider,
            kind,
            activeToolProvider,
            applyActiveTool,
            settingsKey,
            settingsToTools
          )
        }
      }
    }
    else {
      // With no runtime, the scope is still served, with a null service and no existence
      // condition.
      coroutineScope {
        serveRuntimeScope(projectRootEntity, null, toolsProvider, kind, activeToolProvider, applyActiveTool, settingsKey, settingsToTools)
      }
    }
  }
}
