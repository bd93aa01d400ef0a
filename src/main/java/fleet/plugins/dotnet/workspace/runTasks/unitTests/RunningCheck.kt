/*
 * Reports whether a run panel still counts as active: every status except STOPPED counts as
 * running.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus

internal class RunningCheck(private val panel: RunNodeEntity) : () -> Boolean {
  override fun invoke(): Boolean =
    panel.status != RunNodeStatus.STOPPED
}
