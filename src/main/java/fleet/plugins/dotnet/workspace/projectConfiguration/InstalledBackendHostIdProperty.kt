/*
 * Holds a reference to the hostId property of installed backend entities.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.plugins.dotnet.common.entities.InstalledDotnetBackendEntity

private val installedBackendHostIdProperty = InstalledDotnetBackendEntity::hostId
