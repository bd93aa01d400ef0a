/*
 * Registers the unit-test launcher's schema by declaring its three supertypes and linking its type
 * property to the attribute already declared for RunTaskLauncher::type. It then returns a factory
 * that holds that attribute's id.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.workspace.run.api.RunTaskLauncher

object DotnetUnitTestRunTaskLauncherGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskLauncher::class)
    RTsuperclass(this, DotnetUnitTestRunTaskLauncher::class)
    // When the base attribute is found, the subtype's type property is mapped onto it instead of
    // getting its own attribute; if it is not found, nothing is linked.
    RTfindAttribute(this, RunTaskLauncher::type)?.let { RTaddPropertyToAttribute(this, it, DotnetUnitTestRunTaskLauncher::type) }
    // Looks the attribute up again and asserts that it exists, so a missing attribute throws here;
    // its id is widened to Long for the schema.
    return DotnetUnitTestRunTaskLauncherGeneratedSchema(RTfindAttribute(this, RunTaskLauncher::type)!!.toLong())
  }
}
