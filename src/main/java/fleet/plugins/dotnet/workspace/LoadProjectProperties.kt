/*
 * For each DotnetProjectService entity, this watches the set of project descriptors that the
 * lookup yields and keeps one subscription job per descriptor. It cancels jobs for descriptors
 * that drop out and starts jobs for new ones. Each job copies the service's property stream into a
 * DotnetProjectPropertiesEntity: Missing deletes the entity, and Properties creates or updates it
 * inside change.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.lookupOne
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.queryAsFlow
import fleet.plugins.dotnet.common.api.DotnetProjectProperties
import fleet.plugins.dotnet.common.api.FleetDotnetProjectDescriptor
import fleet.plugins.dotnet.common.entities.DotnetProjectPropertiesEntity
import fleet.plugins.dotnet.common.entities.ProjectPropertiesRequestEntity
import fleet.plugins.dotnet.common.services.DotnetProjectService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal suspend fun loadProjectProperties() {
  launchOnEachEntity<DotnetProjectService> { projectService ->
    val servedProperties = mutableMapOf<FleetDotnetProjectDescriptor, Job>()
    queryAsFlow(DotnetProjectPropertiesLookup(projectService)).collect { descriptors ->
      val currentDescriptors = descriptors.map { it.descriptor }.toHashSet()

      val toStop = servedProperties.filter { it.key !in currentDescriptors }
      // Descriptors that are still served are neither stopped nor restarted; e.g. served {A, B}
      // and a new emission {B, C} give toStop {A} and toStart {C}, leaving B's job running.
      val toStart = currentDescriptors - servedProperties.keys

      // Removing from servedProperties while looping is fine because filter built toStop as a
      // separate map.
      toStop.forEach { (descriptor, job) ->
        job.cancel()
        servedProperties.remove(descriptor)
      }

      toStart.forEach { descriptor ->
        val job = launch {
          projectService.subscribeProjectProperties(descriptor).collect { properties ->
            when (properties) {
              DotnetProjectProperties.Missing -> {
                // When no entity exists for the descriptor, Missing is a no-op.
                lookupOne(DotnetProjectPropertiesEntity::descriptor, descriptor)?.let {
                  change { it.delete() }
                }
              }
              is DotnetProjectProperties.Properties -> {
                val entity = lookupOne(DotnetProjectPropertiesEntity::descriptor, descriptor)
                // Only creation sets outputs, owner and empty references; updates rewrite just
                // the four fields below.
                if (entity == null) {
                  change {
                    new(DotnetProjectPropertiesEntity::class) {
                      this.descriptor = descriptor
                      owner = projectService
                      isGenerated = properties.isGenerated
                      capabilities = properties.capabilities
                      frameworks = properties.frameworks
                      outputs = properties.outputs
                      references = emptySet()
                      inMemoryProjectProperty = properties
                    }
                  }
                }
                else {
                  change {
                    entity.frameworks = properties.frameworks
                    entity.capabilities = properties.capabilities
                    entity.isGenerated = properties.isGenerated
                    entity.inMemoryProjectProperty = properties
                  }
                }
              }
            }
          }
        }
        // The job is recorded right after launch, so the next emission counts this descriptor as
        // served and does not start a second job.
        servedProperties[descriptor] = job
      }
    }
  }
}
