// Stand-in for the host IDE's API: service providers, service entities and api registration.
package fleet.common.topology

import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.DurableEntity
import fleet.kernel.Kernel
import fleet.kernel.ResolvableApiEntity
import fleet.kernel.SharedEntity
import fleet.kernel.change
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID

/** A process that serves apis: the workspace itself or a backend it started. */
interface ServiceProviderEntity : DurableEntity, SharedEntity {
  override val uid: UID
  val processId: Int
  val presentableName: String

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
class ApiRegistration(val provider: ServiceProviderEntity) {
  val registered = mutableListOf<ServiceEntity<*>>()
}

suspend fun <Api : RemoteApi<*>> ApiRegistration.register(descriptor: RemoteApiDescriptor<Api>, implementation: Api): ServiceEntity<*> {
  val service = change {
    new(ServiceEntity::class) {
      (this as ServiceEntity<*>).setAttributes(descriptor.apiFqn, provider)
    }
  }
  Kernel.current.bind(service, implementation)
  registered += service
  return service
}

private fun ServiceEntity<*>.setAttributes(api: String, provider: ServiceProviderEntity) {
  val handler = java.lang.reflect.Proxy.getInvocationHandler(this) as com.jetbrains.rhizomedb.impl.EntityHandler
  handler.values["api"] = api
  handler.values["provider"] = provider
  handler.values["uid"] = UID.random()
}
