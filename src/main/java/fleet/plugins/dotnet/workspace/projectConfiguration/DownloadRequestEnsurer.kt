/*
 * Supplies a change-scope function that makes sure one host has a backend download request entity,
 * creating it with newShared only when lookupOne finds none for that hostId.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.HostId
import fleet.kernel.newShared
import fleet.plugins.dotnet.common.entities.DownloadDotnetBackendRequestEntity

// Creates a download request for the host unless one already exists
internal class DownloadRequestEnsurer(private val hostId: HostId) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    // Because the lookup is by hostId, running this again for the same host adds nothing.
    lookupOne(DownloadDotnetBackendRequestEntity::hostId, hostId) ?: change.newShared(DownloadDotnetBackendRequestEntity::class) {
      // The qualified this is needed because the builder's own hostId shadows the class field.
      this.hostId = this@DownloadRequestEnsurer.hostId
    }
  }
}
