/*
 * Initializes a run panel entity as RUNNING with the session title; SessionCreator applies it when
 * it creates the panel.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus

/**
 * Sets fields on the entity passed to it and returns nothing.
 */
internal class PanelNodeModifier(private val sessionTitle: String) : (RunNodeEntity) -> Unit {
  override fun invoke(panel: RunNodeEntity) {
    panel.status = RunNodeStatus.RUNNING
    panel.title = sessionTitle
  }
}
