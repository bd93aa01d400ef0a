/*
 * Builds a test session in one shared change. It first creates the run panel, named and marked
 * running, then a TEST_SUITE test tree attached to that panel and the run task. The tree root
 * starts in the "searching" placeholder state. Both entities are returned for later event
 * handling.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.test.TestNodeType
import fleet.common.run.api.test.TestTreeEntity
import fleet.kernel.SharedChangeScope
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.test.createTestTree

internal class SessionCreator(private val runTask: RunTask, private val sessionTitle: String) : (SharedChangeScope) -> Pair<RunNodeEntity, TestTreeEntity> {
  override fun invoke(change: SharedChangeScope): Pair<RunNodeEntity, TestTreeEntity> {
    val panel: RunNodeEntity = change.new(RunNodeEntity::class) {
      PanelNodeModifier(sessionTitle).invoke(this)
    }
    // The panel must be created first because the tree is attached to it.
    val testTree: TestTreeEntity = change.createTestTree(TestNodeType.TEST_SUITE, panel, runTask, TestTreeSearchModifier)
    return panel to testTree
  }
}
