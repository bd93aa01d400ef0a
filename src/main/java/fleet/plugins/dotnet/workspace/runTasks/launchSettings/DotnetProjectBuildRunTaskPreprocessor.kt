package fleet.plugins.dotnet.workspace.runTasks.launchSettings

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookupOne

import fleet.api.name
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.location
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.common.features.build.BuildRequest
import fleet.plugins.dotnet.common.features.run.DotnetProjectRunTask
import fleet.plugins.dotnet.common.makeDotnetPathFromRunTaskAbsolute
import fleet.plugins.dotnet.common.services.DotnetBuildService
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Makes a project run task depend on a build of its project.
 */
interface DotnetProjectBuildRunTaskPreprocessor : RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunTask {
    val details = jsonIgnoreUnknownKeys.decodeFromJsonElement<DotnetProjectRunTask>(runTask.task)
    return runTask.withProjectBuild(details.projectPath, details.solutionPath)
  }
}

/**
 * Adds a build of [projectPath] within [solutionPath] (else the root's active solution, else the
 * project alone) to the task's dependencies. Without a root or a build service the task stays as
 * it is: the launcher then uses `dotnet run`, which builds by itself.
 */
internal suspend fun RunTask.withProjectBuild(projectPath: String, solutionPath: String?): RunTask {
  val root = location ?: return this
  val buildService = byEntityType(DotnetBuildService::class).singleOrNull() ?: return this
  val project = makeDotnetPathFromRunTaskAbsolute(workingDir, projectPath)
  val solution = solutionPath?.let { makeDotnetPathFromRunTaskAbsolute(workingDir, it) }
                 ?: lookupOne(ActiveSolutionFileEntity::root, root)?.fileAddress
  val request = if (solution == null) BuildRequest.SingleProjectBuildRequest(project.name, "Build", root, project)
                else BuildRequest.ProjectBuildRequest(project.name, "Build", root, solution, listOf(project))
  return copy(dependencies = dependencies + buildService.createBuildRunTask(request))
}
