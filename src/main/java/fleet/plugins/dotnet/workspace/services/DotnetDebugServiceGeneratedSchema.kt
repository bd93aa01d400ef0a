/*
 * Holds the four attribute ids found at registration and acts as the EntityFactory for
 * DotnetDebugServiceGeneratedImpl entities.
 */
package fleet.plugins.dotnet.workspace.services

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class DotnetDebugServiceGeneratedSchema(
    val uidAttr: Long,
    val apiAttr: Long,
    val providerAttr: Long,
    val sourceOfTruthAttr: Long
) : EntityFactory {
    /**
     * Every created entity keeps a reference to this one schema and reads its attribute ids from
     * it.
     */
    override fun create(eid: Int, initialized: Boolean): Entity = 
        DotnetDebugServiceGeneratedImpl(eid, initialized, this)
}
