/*
 * Builds the schema for the solution configuration and platform service entity. The ids it returns
 * go to SolutionConfigurationAndPlatformServiceGeneratedSchema, whose entities then read and write
 * their attributes through them.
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

/**
 * Registers the supertype chain, binds the inherited attributes to this service's properties and
 * returns a factory holding their ids; a missing attribute throws at the `!!`.
 */
object SolutionConfigurationAndPlatformServiceGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    // The supertypes are declared from the most general down to the service itself, before any
    // attribute is looked up.
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(DurableEntity::class)
    RTsuperclass(SharedEntity::class)
    RTsuperclass(ResolvableApiEntity::class)
    RTsuperclass(ServiceEntity::class)
    RTsuperclass(SolutionConfigurationAndPlatformService::class)
    // Each attribute is found through the supertype that declares it, ServiceEntity or
    // DurableEntity, and bound to this interface's property of the same name.
    RTfindAttribute(ServiceEntity<*>::api)?.let { RTaddPropertyToAttribute(it, SolutionConfigurationAndPlatformService::api) }
    RTfindAttribute(ServiceEntity<*>::provider)?.let { RTaddPropertyToAttribute(it, SolutionConfigurationAndPlatformService::provider) }
    RTfindAttribute(ServiceEntity<*>::sourceOfTruth)?.let { RTaddPropertyToAttribute(it, SolutionConfigurationAndPlatformService::sourceOfTruth) }
    RTfindAttribute(DurableEntity::uid)?.let { RTaddPropertyToAttribute(it, SolutionConfigurationAndPlatformService::uid) }
    // The four ids are looked up again here, not reused from the bindings above. A lookup that
    // failed above, skipping its binding, throws here.
    return SolutionConfigurationAndPlatformServiceGeneratedSchema(
      uidAttr = RTfindAttribute(DurableEntity::uid)!!.toLong(),
      apiAttr = RTfindAttribute(ServiceEntity<*>::api)!!.toLong(),
      providerAttr = RTfindAttribute(ServiceEntity<*>::provider)!!.toLong(),
      sourceOfTruthAttr = RTfindAttribute(ServiceEntity<*>::sourceOfTruth)!!.toLong())
  }
}
