/*
 * Backs the preprocessor entity's order and type properties with database storage. Each property
 * reads and writes its own attribute id from the schema through RTget and RTset.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.TaskType

class DotnetUnitTestRunTaskPreprocessorGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: DotnetUnitTestRunTaskPreprocessorGeneratedSchema) : BaseEntity(eid, DotnetUnitTestRunTaskPreprocessor::class, initialized), DotnetUnitTestRunTaskPreprocessor {
  override var order: kotlin.Int?
    get() {
      // order is nullable, so an unset value comes back as null rather than failing the cast,
      // unlike type below.
      return RTget(this, entitySchema.orderAttr) as kotlin.Int?
    }
    set(value) {
      RTset(this, entitySchema.orderAttr, value)
    }

  override var type: TaskType
    get() {
      return RTget(this, entitySchema.typeAttr) as TaskType
    }
    set(value) {
      RTset(this, entitySchema.typeAttr, value)
    }

}
