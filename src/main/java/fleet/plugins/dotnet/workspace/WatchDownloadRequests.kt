/*
 * Starts handleDownloadRequest for each DownloadDotnetBackendRequestEntity, giving every handler
 * the same plugin scope.
 */
package fleet.plugins.dotnet.workspace

import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.PluginScope
import fleet.plugins.dotnet.common.entities.DownloadDotnetBackendRequestEntity

@Suppress("INVISIBLE_MEMBER")
internal suspend fun watchDownloadRequests(pluginScope: PluginScope) {
  launchOnEachEntity<DownloadDotnetBackendRequestEntity> { request ->
    handleDownloadRequest(request, pluginScope)
  }
}
