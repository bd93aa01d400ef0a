/*
 * For each Unity solution tracker service that reports a Unity project, creates a
 * UnitySolutionMarkerEntity through newShared whose service is that tracker.
 */
package fleet.plugins.dotnet.workspace

import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.newShared
import fleet.plugins.dotnet.common.api.UnitySolutionMarkerEntity
import fleet.plugins.dotnet.common.services.UnitySolutionTrackerService

suspend fun trackUnitySolutions() {
  launchOnEachEntity(UnitySolutionTrackerService::class) { tracker ->
    if (tracker.isUnityProject()) {
      // Trackers for non-Unity projects get no marker.
      change {
        newShared(UnitySolutionMarkerEntity::class) {
          service = tracker
        }
      }
    }
  }
}
