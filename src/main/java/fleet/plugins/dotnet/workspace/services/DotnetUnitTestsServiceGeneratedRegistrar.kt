/*
 * Builds the database schema for the DotnetUnitTestsService entity. It registers the entity's
 * supertypes on the schema builder, attaches this type's api, provider, sourceOfTruth and uid
 * properties to the attributes those supertypes declare, and returns a factory holding the four
 * attribute ids. The order matters: attribute lookups run only after every supertype is
 * registered.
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

public object DotnetUnitTestsServiceGeneratedRegistrar : SchemaRegistrar {
  public override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, DurableEntity::class)
    RTsuperclass(this, SharedEntity::class)
    RTsuperclass(this, ResolvableApiEntity::class)
    RTsuperclass(this, ServiceEntity::class)
    RTsuperclass(this, DotnetUnitTestsService::class)
    // Bind the inherited attributes to this entity's own properties
    RTfindAttribute(this, ServiceEntity<*>::api)?.let { RTaddPropertyToAttribute(this, it, DotnetUnitTestsService::api) }
    RTfindAttribute(this, ServiceEntity<*>::provider)?.let { RTaddPropertyToAttribute(this, it, DotnetUnitTestsService::provider) }
    RTfindAttribute(this, ServiceEntity<*>::sourceOfTruth)?.let { RTaddPropertyToAttribute(this, it, DotnetUnitTestsService::sourceOfTruth) }
    RTfindAttribute(this, DurableEntity::uid)?.let { RTaddPropertyToAttribute(this, it, DotnetUnitTestsService::uid) }
    // The lookups here use !!, so a missing attribute makes registration throw, whereas the
    // binding step above silently skips it. The ids are passed by position in uid, api, provider,
    // sourceOfTruth order, which must match the schema constructor's parameter order.
    return DotnetUnitTestsServiceGeneratedSchema(RTfindAttribute(this, DurableEntity::uid)!!.toLong(),
                                                 RTfindAttribute(this, ServiceEntity<*>::api)!!.toLong(),
                                                 RTfindAttribute(this,
                                                                 ServiceEntity<*>::provider)!!.toLong(),
                                                 RTfindAttribute(this,
                                                                 ServiceEntity<*>::sourceOfTruth)!!.toLong())
  }
}
