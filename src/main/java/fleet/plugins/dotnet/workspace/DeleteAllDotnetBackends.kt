/*
 * Removes each DotnetBackendEntity found by entity type, deleting them one by one through the
 * ChangeScope given to invoke.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.byEntityType

import fleet.plugins.dotnet.common.entities.DotnetBackendEntity

internal object DeleteAllDotnetBackends : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    byEntityType(DotnetBackendEntity::class).forEach {
      changeScope.delete(it)
    }
  }
}
