/*
 * Sets the placeholder root state shown while tests are still being discovered: a fixed
 * "Searching" title and a RUNNING status.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import fleet.common.run.api.test.TestingState
import fleet.workspace.run.api.test.TestNodeModifier

internal object TestTreeSearchModifier : (TestNodeModifier) -> Unit {
  override fun invoke(node: TestNodeModifier) {
    node.title = "Searching for tests…"
    node.status = TestingState.RUNNING
  }
}
