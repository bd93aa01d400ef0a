/*
 * Wraps deleting one DotnetProjectPropertiesEntity as a function object that any caller can run
 * against a ChangeScope.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.plugins.dotnet.common.entities.DotnetProjectPropertiesEntity

internal class DeleteProjectPropertiesChange(
    private val entity: DotnetProjectPropertiesEntity,
) : (ChangeScope) -> Unit {
    override fun invoke(changeScope: ChangeScope) {
        changeScope.delete(entity)
    }
}
