/*
 * Deletes the test tree node named by a NodeRemoved event inside a shared change scope.
 * TestRemovalChange wraps it in change.shared.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import fleet.common.run.api.test.TestTreeEntity
import fleet.common.run.api.test.findNodeOrNull
import fleet.kernel.SharedChangeScope
import fleet.plugins.dotnet.workspace.services.UnitTestEvent

internal class NodeRemovalScope(private val testTree: TestTreeEntity, private val event: UnitTestEvent) : (SharedChangeScope) -> Unit? {
  /**
   * When no node with that test id is found, nothing is deleted and null is returned. A
   * non-NodeRemoved event throws ClassCastException.
   */
  override fun invoke(change: SharedChangeScope): Unit? =
    findNodeOrNull(testTree, (event as UnitTestEvent.NodeRemoved).nodeId.testId)?.let { node ->
      change.delete(node)
    }
}
