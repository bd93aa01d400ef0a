package fleet.plugins.dotnet.common.features.build

import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Runs the MSBuild [target] (e.g. "Build", "Rebuild") on [rootProjectFile], a solution or project
 * file of [root]; [title] names what is built.
 */
@Serializable
sealed interface BuildRequest {
  val title: String
  val target: String
  val root: SharedProjectRootEntity?
  val rootProjectFile: FileAddress

  /**
   * Builds the whole solution.
   */
  @Serializable
  data class SolutionBuildRequest(
    override val title: String,
    override val target: String,
    @Contextual override val root: SharedProjectRootEntity?,
    override val rootProjectFile: FileAddress,
  ) : BuildRequest

  /**
   * Builds [projectFiles] within the solution [rootProjectFile].
   */
  @Serializable
  data class ProjectBuildRequest(
    override val title: String,
    override val target: String,
    @Contextual override val root: SharedProjectRootEntity?,
    override val rootProjectFile: FileAddress,
    val projectFiles: List<FileAddress>,
  ) : BuildRequest

  /**
   * Builds the project file [rootProjectFile] alone.
   */
  @Serializable
  data class SingleProjectBuildRequest(
    override val title: String,
    override val target: String,
    @Contextual override val root: SharedProjectRootEntity?,
    override val rootProjectFile: FileAddress,
  ) : BuildRequest
}

fun createSolutionBuildRequest(title: String, target: String, root: SharedProjectRootEntity, solutionFile: FileAddress): BuildRequest =
  BuildRequest.SolutionBuildRequest(title, target, root, solutionFile)
