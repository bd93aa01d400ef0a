/*
 * Holds the attribute ids found at registration and creates entity instances, handing each new
 * DotnetUnitTestsServiceGeneratedImpl the entity id, initialized flag and this schema.
 */
package fleet.plugins.dotnet.workspace.services

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class DotnetUnitTestsServiceGeneratedSchema(
  public val uidAttr: Long,
  public val apiAttr: Long,
  public val providerAttr: Long,
  public val sourceOfTruthAttr: Long,
) : EntityFactory {
  public override fun create(eid: Int, initialized: Boolean): Entity = DotnetUnitTestsServiceGeneratedImpl(eid, initialized, this@DotnetUnitTestsServiceGeneratedSchema)
}
