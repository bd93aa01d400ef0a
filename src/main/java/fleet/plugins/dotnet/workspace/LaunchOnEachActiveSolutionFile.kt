/*
 * For each active solution file entity, launches a coroutine that watches its opened document
 * states.
 */
package fleet.plugins.dotnet.workspace

import fleet.kernel.launchOnEachEntity
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity

internal suspend fun launchOnEachActiveSolutionFile() {
  launchOnEachEntity<ActiveSolutionFileEntity> { solutionFile ->
    watchOpenedDocumentStates(solutionFile)
  }
}
