/*
 * Records, in the shared database, which solution file is the active one for a project root,
 * replacing any earlier entries for that root, and can also activate that root within the same
 * change.
 */
package fleet.plugins.dotnet.workspace.services

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.lookup

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.activate
import fleet.kernel.change
import fleet.kernel.shared
import fleet.plugins.dotnet.common.api.ActiveSolutionApi
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.util.logging.logger
import fleet.util.singleOrNullOrThrow

class WorkspaceActiveSolutionApi : ActiveSolutionApi {
  companion object {
    val logger = logger<WorkspaceActiveSolutionApi>()
  }

  override suspend fun setActiveSolution(id: ProjectRootId, file: FileAddress, forceActivation: Boolean) {
    logger.info { "Set active solution ${file.path}..." }
    // When the lookup for the id yields null, the method returns before opening a change, so
    // nothing is deleted or written.
    val projectRoot = SharedProjectRootEntity.idAttr.entities(id).singleOrNullOrThrow() ?: return
    change {
      shared {
        // Replace any previously chosen solution file of this root
        lookup(ActiveSolutionFileEntity::root, projectRoot).forEach { delete(it) }
        new(ActiveSolutionFileEntity::class) {
          root = projectRoot
          fileAddress = file
        }
      }
      // This runs only when forceActivation is set, inside the same change block and after the
      // shared entity is written, outside the shared scope.
      if (forceActivation) {
        projectRoot.activate(this)
      }
    }
  }
}
