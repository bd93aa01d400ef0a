// Stand-in for the host IDE's API: finding the services that serve a project root.
package fleet.common.services

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookup
import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import kotlin.reflect.KClass

/** Services of the type whose provider has a ready status for [root]. */
fun <T : ServiceEntity<*>> services(c: KClass<T>, root: SharedProjectRootEntity): List<T> = Db.read {
  val providers = lookup(SharedProjectRootStatusEntity::root, root)
    .filter { it.status.isReadyForRequests() }
    .map { it.projectRootService.provider }
    .toSet()
  byEntityType(c).filter { it.provider in providers }
}

fun <T : ServiceEntity<*>> singleService(c: KClass<T>, root: SharedProjectRootEntity): T? = services(c, root).singleOrNull()

inline fun <reified T : ServiceEntity<*>> SharedProjectRootEntity.singleService(): T? = singleService(T::class, this)
