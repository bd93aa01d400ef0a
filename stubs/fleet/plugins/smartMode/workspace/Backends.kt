// Stand-in for the host IDE's API: project configurators and the controllers that run language backends.
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedConfiguratorEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.plugins.PluginScope
import fleet.plugins.smartMode.protocol.BackendRequirements
import kotlinx.coroutines.CoroutineScope

/** Finds project directories among files matching its patterns and serves the roots tagged with its label. */
interface ProjectConfiguratorEntity : LegacyEntity {
  var sharedConfiguration: SharedConfiguratorEntity?

  fun getId(): ConfiguratorId

  fun getLabel(): String

  fun getProjectFilePatterns(): List<Pattern>

  suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress>

  suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity)
}

/** Runs a backend on host [id]: [cc] is the backend's work. */
interface BackendController {
  suspend fun CoroutineScope.runBackend(id: HostId, requirements: BackendRequirements, cc: suspend () -> Unit)
}

/** The controller of the roots tagged [label]. */
interface BackendControllerEntity : LegacyEntity {
  var label: String
  var controller: BackendController
  var pluginScope: PluginScope

  companion object : EntityType<BackendControllerEntity>(BackendControllerEntity::class)
}

fun ChangeScope.backendController(pluginScope: PluginScope, label: String, controller: BackendController): BackendControllerEntity =
  new(label, BackendControllerEntity::class) {
    this.label = label
    this.controller = controller
    this.pluginScope = pluginScope
  }
