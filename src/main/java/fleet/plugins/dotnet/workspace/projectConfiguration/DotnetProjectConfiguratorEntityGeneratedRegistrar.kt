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

import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

internal object DotnetProjectConfiguratorEntityGeneratedRegistrar : SchemaRegistrar {
    override fun SchemaBuilder.registerSchema(): EntityFactory {
        RTsuperclass(this, (LegacyEntity::class as KClass<*>))
        RTsuperclass(this, (ProjectConfiguratorEntity::class as KClass<*>))
        RTsuperclass(this, (DotnetProjectConfiguratorEntity::class as KClass<*>))
        // If an attribute for pluginScope is already known, this property is attached to it before
        // the declaration below.
        val schemaAttr_1: Int? = RTfindAttribute(this, (DotnetProjectConfiguratorEntity::pluginScope as KProperty<*>))
        if (schemaAttr_1 != null) {
            RTaddPropertyToAttribute(this, schemaAttr_1, (DotnetProjectConfiguratorEntity::pluginScope as KProperty<*>))
        }

        // sharedConfiguration is bound to the attribute of ProjectConfiguratorEntity, so this type
        // shares it and declares none of its own.
        val schemaAttr_2: Int? = RTfindAttribute(this, (ProjectConfiguratorEntity::sharedConfiguration as KProperty<*>))
        if (schemaAttr_2 != null) {
            RTaddPropertyToAttribute(this, schemaAttr_2, (DotnetProjectConfiguratorEntity::sharedConfiguration as KProperty<*>))
        }

        RTdeclareAttribute<PluginScope>(this, (DotnetProjectConfiguratorEntity::pluginScope as KProperty1<DotnetProjectConfiguratorEntity, PluginScope?>), "fleet.plugins.dotnet.workspace.projectConfiguration.DotnetProjectConfiguratorEntity/pluginScope", RTSchemaConstructor(false, false, false, false, false, false, true, false))
        // Both lookups must succeed here. sharedConfiguration comes from a superclass and
        // pluginScope from the declaration above; a null would throw.
        val entitySchema: DotnetProjectConfiguratorEntityGeneratedSchema = DotnetProjectConfiguratorEntityGeneratedSchema(RTfindAttribute(this, (ProjectConfiguratorEntity::sharedConfiguration as KProperty<*>))!!.toLong(), RTfindAttribute(this, (DotnetProjectConfiguratorEntity::pluginScope as KProperty<*>))!!.toLong())
        return entitySchema
    }
}
