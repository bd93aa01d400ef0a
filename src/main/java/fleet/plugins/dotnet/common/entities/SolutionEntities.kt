package fleet.plugins.dotnet.common.entities

import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.SharedEntity

/**
 * The solution (or project) file chosen for a project root; a root has at most one.
 */
interface ActiveSolutionFileEntity : SharedEntity {
  var root: SharedProjectRootEntity
  var fileAddress: FileAddress

  companion object : EntityType<ActiveSolutionFileEntity>(ActiveSolutionFileEntity::class)
}

/**
 * A solution or project file found at the top of a project root, one entity per file.
 */
interface SolutionFileEntity : SharedEntity {
  var root: SharedProjectRootEntity
  var fileAddress: FileAddress
}

/**
 * The active configuration and platform of a root's active solution, with the options to choose
 * from, as reported by [producer].
 */
interface SolutionParametersEntity : SharedEntity {
  var root: SharedProjectRootEntity
  var solution: ActiveSolutionFileEntity
  var producer: SharedEntity
  var configuration: String?
  var configurations: List<String>
  var platform: String?
  var platforms: List<String>
}
