/*
 * Links a project root's solution configuration service with the stored solution parameters.
 * solutionConfiguration waits for the service to exist for the root and passes it to
 * observeSolutionConfiguration. That function launches a subscriber and also watches the root's
 * SolutionParametersEntity, pushing its configuration and platform values into the service.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import com.jetbrains.rhizomedb.lookupOne
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.services.singleService
import fleet.kernel.queryAsFlow
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.common.entities.SolutionParametersEntity
import fleet.plugins.dotnet.workspace.services.SolutionConfigurationAndPlatformService
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal suspend fun observeSolutionConfiguration(
  service: SolutionConfigurationAndPlatformService,
  projectRootEntity: SharedProjectRootEntity,
  activeSolutionFileEntity: ActiveSolutionFileEntity,
) {
  // The scope suspends until both the launched subscriber and the flow collection finish, and a
  // failure in either one cancels the other.
  coroutineScope {
    launch {
      SolutionConfigSubscriber(service, projectRootEntity, activeSolutionFileEntity)()
    }

    // collectLatest cancels the handling of an older pair as soon as a newer pair is emitted.
    queryAsFlow {
      // A missing parameters entity gives a pair of nulls, which the check below skips.
      val params = lookupOne(SolutionParametersEntity::root, projectRootEntity)
      params?.configuration to params?.platform
    }.collectLatest { (configuration, platform) ->
      // Only apply once both values are known
      if (configuration != null && platform != null) {
        service.setConfigurationAndPlatform(configuration, platform)
      }
    }
  }
}

/**
 * Follows the root's solution configuration service and keeps [activeSolutionFileEntity]'s
 * parameters in step with it while the service exists.
 */
internal suspend fun solutionConfiguration(projectRootEntity: SharedProjectRootEntity, activeSolutionFileEntity: ActiveSolutionFileEntity) {
  collect(query { singleService(SolutionConfigurationAndPlatformService::class, projectRootEntity) }) { service ->
    observeSolutionConfiguration(service, projectRootEntity, activeSolutionFileEntity)
  }
}
