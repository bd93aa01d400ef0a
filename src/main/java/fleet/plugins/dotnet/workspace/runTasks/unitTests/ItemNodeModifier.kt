/*
 * Fills one test tree node from a UnitTestNodeDto: title with the short state message, status
 * converted through the launcher, and location metadata when present. Each child DTO is then
 * passed to the launcher's addChild extension in list order.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import fleet.plugins.dotnet.common.DotnetUnitTestTreeNodePayload
import fleet.plugins.dotnet.workspace.services.UnitTestNodeDto
import fleet.workspace.run.api.test.TestNodeModifier
import fleet.workspace.run.api.test.addMetadata

internal class ItemNodeModifier(
  private val item: UnitTestNodeDto,
  private val launcher: DotnetUnitTestRunTaskLauncher,
) : (TestNodeModifier) -> Unit {
  override fun invoke(node: TestNodeModifier) {
    // A non-empty message is appended in parentheses, so title "Foo" with message "timeout" gives
    // "Foo (timeout)". An empty message leaves the title as is.
    node.title = item.title + (item.state.shortMessage.takeIf { it.isEmpty() } ?: " (${item.state.shortMessage})")
    node.status = with(launcher) { item.state.itemStatus.toTestingState() }
    item.location?.let { location -> node.addMetadata(DotnetUnitTestTreeNodePayload(location)) }
    item.children.forEach { child ->
      with(launcher) { node.addChild(child) }
    }
  }
}
