/*
 * Mirrors each solution configuration and platform update from the service into the project's
 * SolutionParametersEntity, and creates that entity the first time none exists. Each update is
 * written inside one change block, so the four fields are updated together.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import com.jetbrains.rhizomedb.lookupOne

import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.SharedEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.common.entities.SolutionParametersEntity
import fleet.plugins.dotnet.workspace.services.SolutionConfigurationAndPlatformService

import kotlinx.coroutines.flow.collectLatest

internal class SolutionConfigSubscriber(
  private val service: SolutionConfigurationAndPlatformService,
  private val projectRootEntity: SharedProjectRootEntity,
  private val activeSolutionFileEntity: ActiveSolutionFileEntity,
) {
  suspend operator fun invoke() {
    // collectLatest cancels work on an update that is still running when a newer one arrives, so
    // only the newest configuration is written.
    service.subscribe().collectLatest { solutionConfig ->
      val parameters = lookupOne(SolutionParametersEntity::root, projectRootEntity)
      change {
        // When parameters is null, these safe-call assignments do nothing and the branch below
        // creates the entity instead.
        parameters?.configuration = solutionConfig.configuration.active
        parameters?.configurations = solutionConfig.configuration.options
        parameters?.platform = solutionConfig.platform.active
        parameters?.platforms = solutionConfig.platform.options

        if (parameters == null)
          newShared<SolutionParametersEntity> {
            configuration = solutionConfig.configuration.active
            configurations = solutionConfig.configuration.options
            platform = solutionConfig.platform.active
            platforms = solutionConfig.platform.options
            // The service object must itself be a SharedEntity; otherwise this cast throws inside
            // the change.
            producer = service as SharedEntity
            root = projectRootEntity
            solution = activeSolutionFileEntity
          }
      }
    }
  }
}
