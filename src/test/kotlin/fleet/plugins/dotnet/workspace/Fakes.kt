/*
 * Helpers that set up the database state and run tasks the plug-in tests need. serveFake works
 * inside one change transaction: it creates a service provider, registers the implementation under
 * the ident read from the service type's Ident annotation, and records the root as READY with that
 * service as its project root service. launcherOf picks the only launcher registered for a task
 * type, and runTaskOf encodes the task data to JSON in a RunTask addressed at a directory.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.Ident
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.impl.setAttribute
import fleet.api.ProjectRootStatus
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.newService
import fleet.host.address
import fleet.kernel.change
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.util.UID
import fleet.workspace.run.api.RunTaskLauncher
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import java.io.File
import kotlin.reflect.KClass

/** Serves [implementation] as a [type] service for [root] from a new provider, as a ready backend would. */
suspend fun <T : ServiceEntity<*>> serveFake(root: SharedProjectRootEntity, type: KClass<T>, implementation: Any): T = change {
  val provider = new(ServiceProviderEntity::class) {
    // uid is set by attribute name to a random UID, so each call adds a provider of its own.
    setAttribute("uid", UID.random())
    processId = 0
    presentableName = "fake"
  }
  // The ident comes from the type's Ident annotation; a type without that annotation throws here.
  newService(type, type.java.getAnnotation(Ident::class.java).ident, provider, implementation).also { service ->
    new(SharedProjectRootStatusEntity::class) {
      this.root = root
      status = ProjectRootStatus.READY
      // Linking the READY status to this service is what lets code waiting for the root's service
      // find it.
      projectRootService = service
    }
  }
}

/** The launcher the plug-in registered for [type]. */
fun launcherOf(type: TaskType): RunTaskLauncher = byEntityType(RunTaskLauncher::class).single { it.type == type }

/** A run task of [type] for [data] in [dir]. */
inline fun <reified T> runTaskOf(title: String, type: TaskType, dir: File, data: T, debug: Boolean = false) =
  RunTask(title, type, dir.address(), Json.encodeToJsonElement(data), isDebug = debug)

