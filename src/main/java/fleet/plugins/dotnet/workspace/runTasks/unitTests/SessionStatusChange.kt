/*
 * Sets the run panel's final status from a SessionFinished event, mapping the event status to a
 * RunNodeStatus through the launcher.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.RunNodeEntity
import fleet.plugins.dotnet.workspace.services.UnitTestEvent

internal class SessionStatusChange(
  private val panel: RunNodeEntity,
  private val launcher: DotnetUnitTestRunTaskLauncher,
  private val event: UnitTestEvent,
) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    // The event must be SessionFinished; any other subtype makes this cast throw
    // ClassCastException.
    panel.status = with(launcher) { (event as UnitTestEvent.SessionFinished).status.toRunNodeStatus() }
  }
}
