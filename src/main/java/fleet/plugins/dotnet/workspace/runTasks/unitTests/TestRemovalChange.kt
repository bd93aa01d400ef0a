/*
 * Runs a NodeRemovalScope inside a shared scope opened from a plain ChangeScope, so the node is
 * deleted from the shared test tree.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.test.TestTreeEntity
import fleet.kernel.shared
import fleet.plugins.dotnet.workspace.services.UnitTestEvent

internal class TestRemovalChange(private val testTree: TestTreeEntity, private val event: UnitTestEvent) : (ChangeScope) -> Unit? {
  override fun invoke(change: ChangeScope): Unit? =
    change.shared(NodeRemovalScope(testTree, event))
}
