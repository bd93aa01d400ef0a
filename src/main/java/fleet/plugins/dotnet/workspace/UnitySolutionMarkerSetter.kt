/*
 * A function object that, when applied to a UnitySolutionMarkerEntity, sets that entity's service
 * to the tracker service given at construction.
 */
package fleet.plugins.dotnet.workspace

import fleet.plugins.dotnet.common.api.UnitySolutionMarkerEntity
import fleet.plugins.dotnet.common.services.UnitySolutionTrackerService

internal class UnitySolutionMarkerSetter(private val unitySolutionTrackerService: UnitySolutionTrackerService) : (UnitySolutionMarkerEntity) -> Unit {
  override fun invoke(e: UnitySolutionMarkerEntity) {
    e.service = unitySolutionTrackerService
  }
}
