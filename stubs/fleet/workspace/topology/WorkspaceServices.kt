// Stand-in for the host IDE's API: services a plug-in offers over the workspace's RPC context.
package fleet.workspace.topology

import java.util.Collections
import kotlin.reflect.KClass

enum class ServiceLifetime { Singleton }

class WorkspaceServices(val rpcContextName: String) {
  val services = mutableListOf<Pair<KClass<*>, ServiceLifetime>>()

  fun singleton(): ServiceLifetime = ServiceLifetime.Singleton

  inline fun <reified T : Any> service(lifetime: ServiceLifetime) {
    services += T::class to lifetime
  }
}

/** Every [workspaceServices] call, in order. */
val workspaceServiceRegistrations: MutableList<WorkspaceServices> = Collections.synchronizedList(mutableListOf())

fun workspaceServices(rpcContextName: String, body: WorkspaceServices.() -> Unit) {
  workspaceServiceRegistrations += WorkspaceServices(rpcContextName).apply(body)
}
