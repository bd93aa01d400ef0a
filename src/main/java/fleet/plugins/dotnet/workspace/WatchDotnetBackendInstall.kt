/*
 * Installs the backend for the request's host each time the smart-mode query reports true.
 */
package fleet.plugins.dotnet.workspace

import fleet.kernel.plugins.PluginScope
import fleet.kernel.queryAsFlow
import fleet.plugins.dotnet.common.entities.DownloadDotnetBackendRequestEntity
import kotlinx.coroutines.flow.collectLatest

@Suppress("INVISIBLE_MEMBER")
internal suspend fun watchDotnetBackendInstall(request: DownloadDotnetBackendRequestEntity, pluginScope: PluginScope) {
  val smartModeState = queryAsFlow(SmartModeEnabledCheck)
  // collectLatest cancels an unfinished install when a newer smart-mode value arrives, so only the
  // latest state drives installation.
  smartModeState.collectLatest { smartMode ->
    if (smartMode == true) {
      installBackend(request.hostId, pluginScope)
    }
  }
}
