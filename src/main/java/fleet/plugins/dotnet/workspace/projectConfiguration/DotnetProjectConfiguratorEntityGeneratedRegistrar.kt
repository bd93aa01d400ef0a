/*
 * Registers the database schema for DotnetProjectConfiguratorEntity and returns the factory that
 * builds its instances. It declares the entity's supertypes and links both interface properties to
 * any attributes that already exist. It then declares the pluginScope attribute under its
 * qualified name and builds the schema from the two attribute ids, which the factory hands to
 * every instance it creates.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.kernel.plugins.PluginScope
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity

internal object DotnetProjectConfiguratorEntityGeneratedRegistrar : SchemaRegistrar {
    override fun SchemaBuilder.registerSchema(): EntityFactory {
        RTsuperclass(this, LegacyEntity::class)
        RTsuperclass(this, ProjectConfiguratorEntity::class)
        RTsuperclass(this, DotnetProjectConfiguratorEntity::class)
        // The property is linked only when the attribute is already known; otherwise this step
        // does nothing.
        val pluginScopeAttribute: Int? = RTfindAttribute(this, DotnetProjectConfiguratorEntity::pluginScope)
        if (pluginScopeAttribute != null) {
            RTaddPropertyToAttribute(this, pluginScopeAttribute, DotnetProjectConfiguratorEntity::pluginScope)
        }

        // sharedConfiguration is inherited from ProjectConfiguratorEntity, so its attribute is
        // looked up under that interface's property and then linked to this entity's property.
        val sharedConfigurationAttribute: Int? = RTfindAttribute(this, ProjectConfiguratorEntity::sharedConfiguration)
        if (sharedConfigurationAttribute != null) {
            RTaddPropertyToAttribute(this, sharedConfigurationAttribute, DotnetProjectConfiguratorEntity::sharedConfiguration)
        }

        RTdeclareAttribute<PluginScope>(this, DotnetProjectConfiguratorEntity::pluginScope, "fleet.plugins.dotnet.workspace.projectConfiguration.DotnetProjectConfiguratorEntity/pluginScope", RTSchemaConstructor(false, false, false, false, false, false, true, false))
        // Both lookups use !!, so registration throws if either attribute is still missing at this
        // point. The ids are widened to Long for the schema.
        return DotnetProjectConfiguratorEntityGeneratedSchema(RTfindAttribute(this, ProjectConfiguratorEntity::sharedConfiguration)!!.toLong(), RTfindAttribute(this, DotnetProjectConfiguratorEntity::pluginScope)!!.toLong())
    }
}
