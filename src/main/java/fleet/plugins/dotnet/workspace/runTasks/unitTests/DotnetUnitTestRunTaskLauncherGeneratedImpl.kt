/*
 * Backs the launcher entity's type property with database storage: reads and writes go through
 * RTget and RTset, using the attribute id that the schema holds.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.TaskType

class DotnetUnitTestRunTaskLauncherGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: DotnetUnitTestRunTaskLauncherGeneratedSchema) : BaseEntity(eid, DotnetUnitTestRunTaskLauncher::class, initialized), DotnetUnitTestRunTaskLauncher {
  override var type: TaskType
    get() {
      // The stored value is cast to a non-null TaskType, so an absent or differently typed value
      // fails at this cast.
      return RTget(this, entitySchema.typeAttr) as TaskType
    }
    set(value) {
      RTset(this, entitySchema.typeAttr, value)
    }

}
