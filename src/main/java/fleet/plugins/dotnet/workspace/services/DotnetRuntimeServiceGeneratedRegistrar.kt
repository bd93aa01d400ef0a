/*
 * Registers the entity schema for DotnetRuntimeService. It declares the ancestor types, binds the
 * service's own properties to attributes already registered for those ancestors, and returns a
 * DotnetRuntimeServiceGeneratedSchema carrying the attribute ids that its entities read and write
 * through.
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
 * Not intended to be used directly
 */
object DotnetRuntimeServiceGeneratedRegistrar: SchemaRegistrar {

  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(DurableEntity::class)
    RTsuperclass(SharedEntity::class)
    RTsuperclass(ResolvableApiEntity::class)
    RTsuperclass(ServiceEntity::class)
    RTsuperclass(DotnetRuntimeService::class)

    // Each of these four blocks looks up the attribute registered for an inherited property and
    // binds the DotnetRuntimeService override to that same attribute. When no attribute is found,
    // the block does nothing.
    ServiceEntity<*>::api.let {
      RTfindAttribute(it)?.let { attribute ->
        RTaddPropertyToAttribute(attribute, DotnetRuntimeService::api)
      }
    }

    ServiceEntity<*>::provider.let {
      RTfindAttribute(it)?.let { attribute ->
        RTaddPropertyToAttribute(attribute, DotnetRuntimeService::provider)
      }
    }

    ServiceEntity<*>::sourceOfTruth.let {
      RTfindAttribute(it)?.let { attribute ->
        RTaddPropertyToAttribute(attribute, DotnetRuntimeService::sourceOfTruth)
      }
    }

    DurableEntity::uid.let {
      RTfindAttribute(it)?.let { attribute ->
        RTaddPropertyToAttribute(attribute, DotnetRuntimeService::uid)
      }
    }

    // Unlike the blocks above, a missing attribute here is not skipped: the !! throws
    // NullPointerException.
    return DotnetRuntimeServiceGeneratedSchema(
      uidAttr = RTfindAttribute(DurableEntity::uid)!!.toLong(),
      apiAttr = RTfindAttribute(ServiceEntity<*>::api)!!.toLong(),
      providerAttr = RTfindAttribute(ServiceEntity<*>::provider)!!.toLong(),
      sourceOfTruthAttr = RTfindAttribute(ServiceEntity<*>::sourceOfTruth)!!.toLong())
  }
}
