/*
 * Creates a shared DotnetProjectPropertiesEntity from the given properties, linked to a descriptor
 * and an owning service, wrapped as a ChangeScope function object.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.newShared
import fleet.plugins.dotnet.common.api.DotnetProjectProperties
import fleet.plugins.dotnet.common.api.FleetDotnetProjectDescriptor
import fleet.plugins.dotnet.common.entities.DotnetProjectPropertiesEntity
import fleet.plugins.dotnet.common.services.DotnetProjectService

internal class NewProjectPropertiesChange(
    private val properties: DotnetProjectProperties,
    private val descriptor: FleetDotnetProjectDescriptor,
    private val projectService: DotnetProjectService
) : (ChangeScope) -> DotnetProjectPropertiesEntity {
    override fun invoke(changeScope: ChangeScope): DotnetProjectPropertiesEntity =
        changeScope.newShared(DotnetProjectPropertiesEntity::class) {
            // Properties must be the Properties subtype, or this cast throws ClassCastException.
            frameworks = (properties as DotnetProjectProperties.Properties).frameworks
            // The qualified this selects the class field, because inside the builder a bare
            // descriptor names the entity's attribute.
            descriptor = this@NewProjectPropertiesChange.descriptor
            owner = projectService
        }
}
