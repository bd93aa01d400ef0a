/*
 * Holds one integer pid in a data class that kotlinx.serialization can encode and decode.
 */
package fleet.plugins.dotnet.workspace.services

import kotlinx.serialization.Serializable

@Serializable
data class UnitTestDebuggerProcessInfo(val pid: Int)
