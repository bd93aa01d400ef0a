/*
 * For each service provider entity, finds the .NET backend with the same process id and adds the
 * provider to that backend's services container.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.lookup
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.plugins.dotnet.common.entities.DotnetBackendEntity
import fleet.util.singleOrNullOrThrow

suspend fun trackServiceProviders() {
  launchOnEachEntity(ServiceProviderEntity::class) { serviceProvider ->
    val dotnetBackendEntity = lookup(DotnetBackendEntity::processId, serviceProvider.processId)
      .singleOrNullOrThrow()
    // Providers whose process has no backend are left untouched.
    if (dotnetBackendEntity != null) {
      change {
        dotnetBackendEntity.dotnetBackendServicesContainer.services += setOf(serviceProvider)
      }
    }
  }
}
