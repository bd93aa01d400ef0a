/*
 * Adds a build of the active solution as a dependency of a unit-test run task. The task's location
 * must be an active root with a matching active solution entity. The build task comes from the one
 * DotnetBuildService entity, and the returned task is a copy of the input.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookupOne

import fleet.api.name
import fleet.common.fs.isActive
import fleet.common.run.api.location
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.common.features.build.createSolutionBuildRequest
import fleet.plugins.dotnet.common.services.DotnetBuildService
import fleet.plugins.dotnet.workspace.runTasks.textForRunTaskOutsideDotnetDirectory
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunTaskPreprocessor

interface DotnetUnitTestRunTaskPreprocessor : RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunTask {
    // A task with no location cannot be tied to a solution, so preprocessing stops with an error.
    val root = runTask.location
                 ?: error(textForRunTaskOutsideDotnetDirectory())
    require(root.isActive) { "Root is not active" }
    // Finds the active solution entity whose root equals this location; the next line rejects the
    // case where none matches.
    val buildSolution = lookupOne(ActiveSolutionFileEntity::root, root)
    checkNotNull(buildSolution) { "Could not build project for unit tests. Active solution or Project file is not found '${runTask.workingDir}'" }

    val buildSolutionRequest = createSolutionBuildRequest(buildSolution.fileAddress.name, "Build", root, buildSolution.fileAddress)
    // single() throws unless exactly one DotnetBuildService entity exists.
    val buildTask = byEntityType(DotnetBuildService::class).single().createBuildRunTask(buildSolutionRequest)

    // the run task additionally depends on a build of the active solution
    return runTask.copy(dependencies = runTask.dependencies + listOf(buildTask))
  }
}
