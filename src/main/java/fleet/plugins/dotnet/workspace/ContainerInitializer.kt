/*
 * Fills a newly created DotnetBackendServicesContainer with values captured in the constructor, as
 * a function object that can be passed wherever a container initializer lambda is expected.
 */
package fleet.plugins.dotnet.workspace

import fleet.common.fs.SharedProjectRootEntity
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.common.entities.DotnetBackendServicesContainer

internal class ContainerInitializer(private val activeSolution: ActiveSolutionFileEntity,
                                    private val id: Int,
                                    private val projectRootEntity: SharedProjectRootEntity) : (DotnetBackendServicesContainer) -> Unit {
  override fun invoke(container: DotnetBackendServicesContainer) {
    container.activeSolutionFileEntity = activeSolution
    // Starts the container with an empty service set, replacing any earlier value.
    container.services = setOf()
    container.statisticId = id
    container.root = projectRootEntity
  }
}
