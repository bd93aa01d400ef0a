/*
 * An entity factory: builds each entity of the service's implementation from its eid and
 * initialized flag, handing it this schema with the four attribute ids.
 */
package fleet.plugins.dotnet.workspace.services

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class SolutionConfigurationAndPlatformServiceGeneratedSchema(
  val uidAttr: Long,
  val apiAttr: Long,
  val providerAttr: Long,
  val sourceOfTruthAttr: Long,
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = SolutionConfigurationAndPlatformServiceGeneratedImpl(eid, initialized, this)
}
