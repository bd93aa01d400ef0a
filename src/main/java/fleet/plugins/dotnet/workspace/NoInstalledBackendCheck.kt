/*
 * Reports true when no installed backend entity carries the host id of the given download request.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.lookupOne
import fleet.plugins.dotnet.common.entities.DownloadDotnetBackendRequestEntity
import fleet.plugins.dotnet.common.entities.InstalledDotnetBackendEntity

class NoInstalledBackendCheck(private val request: DownloadDotnetBackendRequestEntity) : () -> Boolean {
  /**
   * The lookup runs again on every call.
   */
  override fun invoke(): Boolean =
    lookupOne(InstalledDotnetBackendEntity::hostId, request.hostId) == null
}
