/*
 * Holds the order and type attribute ids and passes itself to each entity it creates, so entities
 * read through those ids.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class DotnetUnitTestRunTaskPreprocessorGeneratedSchema(val orderAttr: Long, val typeAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = DotnetUnitTestRunTaskPreprocessorGeneratedImpl(eid, initialized, this)
}
