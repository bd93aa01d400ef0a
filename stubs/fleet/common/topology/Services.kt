// Stand-in for the host IDE's API: service providers, service entities and api registration.
package fleet.common.topology

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.setAttribute
import fleet.kernel.DurableEntity
import fleet.kernel.Kernel
import fleet.kernel.ResolvableApiEntity
import fleet.kernel.SharedEntity
import fleet.kernel.transact
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID
import kotlin.reflect.KClass

/** A process that serves apis: the workspace itself or a backend it started. */
interface ServiceProviderEntity : DurableEntity, SharedEntity {
  var processId: Int
  var presentableName: String

  companion object : EntityType<ServiceProviderEntity>(ServiceProviderEntity::class)
}

interface ServiceEntity2 : SharedEntity

/** An api served by a provider; calls go to the implementation the kernel holds for it. */
interface ServiceEntity<Api : RemoteApi<*>> : DurableEntity, SharedEntity, ResolvableApiEntity {
  val api: String get() = error("$this is not a service entity")
  val provider: ServiceProviderEntity get() = error("$this is not a service entity")
  val sourceOfTruth: ServiceEntity2? get() = null

  fun resolve(kernel: Kernel, remoteApiDescriptor: RemoteApiDescriptor<Api>): Api = kernel.resolve(this, remoteApiDescriptor)
}

/** Registers local implementations as services of [provider]. */
class ApiRegistration(val provider: ServiceProviderEntity)

fun <Api : RemoteApi<*>> ApiRegistration.register(descriptor: RemoteApiDescriptor<Api>, implementation: Api): ServiceEntity<*> =
  transact { newService(ServiceEntity::class, descriptor.apiFqn, provider, implementation) }

/** A service entity of [provider] for [api], served by [implementation]. */
fun <T : ServiceEntity<*>> ChangeScope.newService(c: KClass<T>, api: String, provider: ServiceProviderEntity, implementation: Any): T =
  new(c) {
    setAttribute("uid", UID.random())
    setAttribute("api", api)
    setAttribute("provider", provider)
  }.also { Kernel.current.bind(it, implementation) }

/** The workspace process's own provider, made on first use, and a registration for its apis. */
fun workspaceApiRegistration(): ApiRegistration = ApiRegistration(transact {
  ServiceProviderEntity.each().firstOrNull { it.processId == workspaceProcessId } ?: new(ServiceProviderEntity::class) {
    setAttribute("uid", UID.random())
    processId = workspaceProcessId
    presentableName = "Workspace"
  }
})

private val workspaceProcessId = ProcessHandle.current().pid().toInt()
