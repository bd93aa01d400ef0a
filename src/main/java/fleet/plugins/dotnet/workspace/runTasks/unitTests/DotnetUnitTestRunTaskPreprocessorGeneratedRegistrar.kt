/*
 * Registers DotnetUnitTestRunTaskPreprocessor in the entity schema under its supertypes. It binds
 * the interface's order and type properties to RunTaskPreprocessor's attributes and returns a
 * factory holding those two attribute ids.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.workspace.run.api.RunTaskPreprocessor

object DotnetUnitTestRunTaskPreprocessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    // The supertypes go from the most general to the preprocessor itself.
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskPreprocessor::class)
    RTsuperclass(this, DotnetUnitTestRunTaskPreprocessor::class)
    // Binds this interface's order and type to the attributes of RunTaskPreprocessor's.
    RTfindAttribute(this, RunTaskPreprocessor::order)?.let { RTaddPropertyToAttribute(this, it, DotnetUnitTestRunTaskPreprocessor::order) }
    RTfindAttribute(this, RunTaskPreprocessor::type)?.let { RTaddPropertyToAttribute(this, it, DotnetUnitTestRunTaskPreprocessor::type) }
    // The `!!` throws if either attribute is missing, while the binding above just skips it in
    // that case.
    return DotnetUnitTestRunTaskPreprocessorGeneratedSchema(RTfindAttribute(this, RunTaskPreprocessor::order)!!.toLong(),
                                                            RTfindAttribute(this, RunTaskPreprocessor::type)!!.toLong())
  }
}
