package fleet.plugins.dotnet.common.entities

import fleet.api.BackendProgress
import fleet.api.HostId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.SharedEntity

/**
 * A running language backend: its OS process and the services it provides.
 */
interface DotnetBackendEntity : SharedEntity {
  var processId: Int
  var dotnetBackendServicesContainer: DotnetBackendServicesContainer
}

/**
 * The service providers a backend started for a root's active solution.
 */
interface DotnetBackendServicesContainer : SharedEntity {
  var root: SharedProjectRootEntity
  var activeSolutionFileEntity: ActiveSolutionFileEntity
  var services: Set<ServiceProviderEntity>
  var statisticId: Int
}

/**
 * Asks for the language backend to be downloaded and installed on a host.
 */
interface DownloadDotnetBackendRequestEntity : SharedEntity {
  var hostId: HostId
}

/**
 * The language backend is installed on this host.
 */
interface InstalledDotnetBackendEntity : SharedEntity {
  var hostId: HostId
}

/**
 * The progress shown while a language backend starts.
 */
interface LaunchDotnetBackendProgressEntity : SharedEntity {
  var progresses: List<BackendProgress>
}
