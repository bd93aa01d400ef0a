/*
 * Overwrites the frameworks of an existing properties entity, wrapped as a ChangeScope function
 * object.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.plugins.dotnet.common.api.DotnetProjectProperties
import fleet.plugins.dotnet.common.entities.DotnetProjectPropertiesEntity

internal class UpdateProjectPropertiesFrameworksChange(
    private val entity: DotnetProjectPropertiesEntity,
    private val properties: DotnetProjectProperties
) : (ChangeScope) -> Unit {
    override fun invoke(changeScope: ChangeScope) {
        // The cast throws ClassCastException unless properties is the Properties subtype, and
        // frameworks is then left unchanged.
        entity.frameworks = (properties as DotnetProjectProperties.Properties).frameworks
    }
}
