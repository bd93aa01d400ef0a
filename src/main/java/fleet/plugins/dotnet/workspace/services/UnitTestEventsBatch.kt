/*
 * Groups a list of UnitTestEvent values into one serializable object, so UnitTestEvent must be
 * serializable too.
 */
package fleet.plugins.dotnet.workspace.services

import kotlinx.serialization.Serializable

@Serializable
data class UnitTestEventsBatch(val events: List<UnitTestEvent>)
