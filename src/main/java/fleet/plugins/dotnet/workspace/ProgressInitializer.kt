/*
 * Sets a launch progress entity's list to a single running backend progress item, as a singleton
 * initializer function.
 */
package fleet.plugins.dotnet.workspace

import fleet.api.BackendProgress
import fleet.api.BackendProgressId
import fleet.api.BackendProgressState
import fleet.plugins.dotnet.common.entities.LaunchDotnetBackendProgressEntity
import fleet.util.UID

internal object ProgressInitializer : (LaunchDotnetBackendProgressEntity) -> Unit {
  override fun invoke(progressEntity: LaunchDotnetBackendProgressEntity) {
    // Draws a new random id on each call and replaces any earlier list.
    progressEntity.progresses = listOf(BackendProgress(BackendProgressId(UID.random()), "Starting ReSharper service", "", "", BackendProgressState.RUNNING, false, false, null))
  }
}
