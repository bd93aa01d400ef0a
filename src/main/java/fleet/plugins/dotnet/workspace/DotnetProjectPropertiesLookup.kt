/*
 * Returns every request entity whose provider attribute equals the service's provider, wrapped as
 * a no-argument function that yields a set.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.lookupImpl
import fleet.plugins.dotnet.common.entities.ProjectPropertiesRequestEntity
import fleet.plugins.dotnet.common.services.DotnetProjectService

/**
 * Finds the project property requests issued by the provider of [projectService].
 */
internal class DotnetProjectPropertiesLookup(
    private val projectService: DotnetProjectService,
) : () -> Set<ProjectPropertiesRequestEntity> {
    /**
     * Must run on a thread with a bound DbContext, because the lookup reads DbContext.threadBound;
     * the with block puts projectService's members in scope for the call.
     */
    override fun invoke(): Set<ProjectPropertiesRequestEntity> =
        with(projectService) {
            lookupImpl(
                DbContext.threadBound.impl,
                ProjectPropertiesRequestEntity::provider,
                projectService.provider,
                ProjectPropertiesRequestEntity::class
            )
        }
}
