/*
 * Registers the schema for DotnetDebugService entities. It declares the entity's supertypes, binds
 * the DotnetDebugService overrides of four inherited properties to the attributes their base types
 * define, and returns a DotnetDebugServiceGeneratedSchema that holds the numeric ids of those
 * attributes.
 */
package fleet.plugins.dotnet.workspace.services

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.common.topology.ServiceEntity
import fleet.kernel.DurableEntity
import fleet.kernel.ResolvableApiEntity
import fleet.kernel.SharedEntity

object DotnetDebugServiceGeneratedRegistrar : SchemaRegistrar {
    override fun SchemaBuilder.registerSchema(): EntityFactory {
        // Supertypes are declared in a fixed sequence, from LegacyEntity down to
        // DotnetDebugService itself.
        RTsuperclass(LegacyEntity::class)
        RTsuperclass(DurableEntity::class)
        RTsuperclass(SharedEntity::class)
        RTsuperclass(ResolvableApiEntity::class)
        RTsuperclass(ServiceEntity::class)
        RTsuperclass(DotnetDebugService::class)
        // When the base attribute is found, the DotnetDebugService property is added to that same
        // attribute. A missing attribute is silently skipped at this point.
        RTfindAttribute(ServiceEntity<*>::api)?.also {
            RTaddPropertyToAttribute(it, DotnetDebugService::api)
        }
        RTfindAttribute(ServiceEntity<*>::provider)?.also {
            RTaddPropertyToAttribute(it, DotnetDebugService::provider)
        }
        RTfindAttribute(ServiceEntity<*>::sourceOfTruth)?.also {
            RTaddPropertyToAttribute(it, DotnetDebugService::sourceOfTruth)
        }
        RTfindAttribute(DurableEntity::uid)?.also {
            RTaddPropertyToAttribute(it, DotnetDebugService::uid)
        }
        // These lookups use !!, so a missing attribute throws here instead of being skipped. Each
        // found attribute is stored as its toLong id.
        return DotnetDebugServiceGeneratedSchema(
            uidAttr = RTfindAttribute(DurableEntity::uid)!!.toLong(),
            apiAttr = RTfindAttribute(ServiceEntity<*>::api)!!.toLong(),
            providerAttr = RTfindAttribute(ServiceEntity<*>::provider)!!.toLong(),
            sourceOfTruthAttr = RTfindAttribute(ServiceEntity<*>::sourceOfTruth)!!.toLong()
        )
    }
}
