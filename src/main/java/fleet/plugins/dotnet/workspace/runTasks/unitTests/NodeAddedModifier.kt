/*
 * Adds the node carried by a NodeAdded event as a child of the modified node, using the launcher's
 * addChild extension.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import fleet.plugins.dotnet.workspace.services.UnitTestEvent
import fleet.workspace.run.api.test.TestNodeModifier

internal class NodeAddedModifier(
  private val launcher: DotnetUnitTestRunTaskLauncher,
  private val event: UnitTestEvent,
) : (TestNodeModifier) -> Unit {
  override fun invoke(node: TestNodeModifier) {
    // The event must be UnitTestEvent.NodeAdded; any other subtype makes this cast throw
    // ClassCastException.
    with(launcher) { node.addChild((event as UnitTestEvent.NodeAdded).node) }
  }
}
