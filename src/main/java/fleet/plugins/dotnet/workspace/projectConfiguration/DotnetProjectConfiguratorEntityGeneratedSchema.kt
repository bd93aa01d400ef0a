/*
 * Holds the two attribute ids resolved by the registrar and creates one implementation per entity
 * id, each of which reads and writes its attributes through this schema.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

internal class DotnetProjectConfiguratorEntityGeneratedSchema(val sharedConfigurationAttr: Long, val pluginScopeAttr: Long) : EntityFactory {
    override fun create(eid: Int, initialized: Boolean): Entity {
        return DotnetProjectConfiguratorEntityGeneratedImpl(eid, initialized, this@DotnetProjectConfiguratorEntityGeneratedSchema)
    }
}
