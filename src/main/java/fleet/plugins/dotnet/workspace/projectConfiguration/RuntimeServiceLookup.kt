/*
 * Finds the dotnet runtime service for one project root by querying the thread-bound database, so
 * it must be called where DbContext.threadBound is set. It returns null when there is no match and
 * throws when there is more than one.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.lookupImpl

import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import fleet.plugins.dotnet.workspace.services.DotnetRuntimeService

internal class RuntimeServiceLookup(private val projectRootEntity: SharedProjectRootEntity) : () -> ServiceEntity<*>? {
  override fun invoke(): ServiceEntity<*>? {
    val statuses = lookupImpl(DbContext.threadBound.impl, SharedProjectRootStatusEntity::root, projectRootEntity, SharedProjectRootStatusEntity::class)
    // Only statuses ready for requests count. For each one, the services from the same provider
    // are searched and only the first DotnetRuntimeService is kept, so each status adds at most
    // one service.
    val runtimeServices = statuses
      .filter { it.status.isReadyForRequests() }
      .mapNotNull { status ->
        lookupImpl(DbContext.threadBound.impl, ServiceEntity<*>::provider, status.projectRootService.provider, ServiceEntity::class)
          .filterIsInstance<DotnetRuntimeService>().firstOrNull()
      }
    // At most one runtime service is expected; more than one is an error
    var single: ServiceEntity<*>? = null
    var found = false
    for (service in runtimeServices) {
      // With two ready statuses that each yield a service, the second pass of the loop throws
      // IllegalArgumentException naming both services.
      require(!found) { "Collection contains more than one matching element: $single, $service" }
      single = service
      found = true
    }
    return single
  }
}
