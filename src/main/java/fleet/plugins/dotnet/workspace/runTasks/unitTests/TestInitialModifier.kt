/*
 * Replaces the placeholder root with the tree from a TestTreeInitial event: root title and status,
 * a visibility flag, then each root child added through the launcher.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import fleet.plugins.dotnet.workspace.services.UnitTestEvent
import fleet.workspace.run.api.test.TestNodeModifier

internal class TestInitialModifier(
  private val event: UnitTestEvent,
  private val launcher: DotnetUnitTestRunTaskLauncher,
) : (TestNodeModifier) -> Unit {
  override fun invoke(node: TestNodeModifier) {
    node.title = (event as UnitTestEvent.TestTreeInitial).root.title
    node.status = with(launcher) { event.root.state.itemStatus.toTestingState() }
    // The root is visible exactly when the initial tree has no children.
    node.visible = event.root.children.isEmpty()
    event.root.children.forEach { child ->
      with(launcher) { node.addChild(child) }
    }
  }
}
