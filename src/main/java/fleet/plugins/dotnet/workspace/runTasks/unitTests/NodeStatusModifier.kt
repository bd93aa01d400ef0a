/*
 * Updates only a node's status from a NodeChanged event, converting its item status through the
 * launcher; the title and children stay untouched.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import fleet.plugins.dotnet.workspace.services.UnitTestEvent
import fleet.workspace.run.api.test.TestNodeModifier

internal class NodeStatusModifier(
  private val launcher: DotnetUnitTestRunTaskLauncher,
  private val event: UnitTestEvent,
) : (TestNodeModifier) -> Unit {
  override fun invoke(node: TestNodeModifier) {
    // The cast requires a NodeChanged event; any other subtype throws ClassCastException.
    node.status = with(launcher) { (event as UnitTestEvent.NodeChanged).itemStatus.toTestingState() }
  }
}
