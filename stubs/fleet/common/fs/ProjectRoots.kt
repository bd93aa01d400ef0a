// Stand-in for the host IDE's API: project roots, their statuses and the configurators that serve them.
package fleet.common.fs

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.common.FsService
import fleet.common.topology.Host
import fleet.common.topology.ServiceEntity
import fleet.kernel.SharedEntity

data class ProjectRootTag(val label: String)

/** A folder opened as a project root; [tag] names the configurator it is for. */
interface SharedProjectRootEntity : SharedEntity {
  var id: ProjectRootId
  var fileAddress: FileAddress
  var tag: ProjectRootTag
  var active: Boolean

  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class) {
    val idAttr = Attribute(SharedProjectRootEntity::class, SharedProjectRootEntity::id)
  }
}

val SharedProjectRootEntity.isActive: Boolean get() = active

fun SharedProjectRootEntity.activate(change: ChangeScope) {
  active = true
}

/** How far [projectRootService]'s provider has come with [root]. */
interface SharedProjectRootStatusEntity : SharedEntity {
  var root: SharedProjectRootEntity
  var status: ProjectRootStatus
  var projectRootService: ServiceEntity<*>
}

interface SharedWorkspaceRootEntity : SharedEntity

interface SharedConfiguratorEntity : SharedEntity

data class ConfiguratorId(val id: String)

class Pattern(val globs: Array<String>)

/** The file system of the address's host, null while the host is unknown. */
fun FileAddress.fsService(): FsService? = Host.lookup(hostId)?.fs
