package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.lookupOne
import fleet.kernel.plugins.PluginScope
import fleet.kernel.tryWithCondition
import fleet.plugins.dotnet.common.entities.DownloadDotnetBackendRequestEntity
import fleet.plugins.dotnet.common.entities.InstalledDotnetBackendEntity
import kotlinx.coroutines.CoroutineScope

@Suppress("INVISIBLE_MEMBER")
internal suspend fun CoroutineScope.handleDownloadRequest(request: DownloadDotnetBackendRequestEntity, pluginScope: PluginScope) {
  // Nothing to do if a backend is already installed on this host
  lookupOne(InstalledDotnetBackendEntity::hostId, request.hostId) ?: run {
    // The lookup above is checked only once; the watcher itself runs under tryWithCondition with
    // NoInstalledBackendCheck(request) as its condition.
    tryWithCondition(NoInstalledBackendCheck(request)) {
      watchDotnetBackendInstall(request, pluginScope)
    }
  }
}
