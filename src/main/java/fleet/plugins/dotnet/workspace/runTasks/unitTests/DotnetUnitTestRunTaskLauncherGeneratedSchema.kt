/*
 * Holds the type attribute's id and builds an entity object for a given id, passing itself so each
 * entity can read that attribute.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class DotnetUnitTestRunTaskLauncherGeneratedSchema(val typeAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = DotnetUnitTestRunTaskLauncherGeneratedImpl(eid, initialized, this)
}
