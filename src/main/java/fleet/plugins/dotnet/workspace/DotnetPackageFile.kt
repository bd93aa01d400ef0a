/*
 * Serializable pair of a relative path and an assembly name.
 */
package fleet.plugins.dotnet.workspace

import kotlinx.serialization.Serializable

@Serializable
data class DotnetPackageFile(val relativePath: String, val assemblyName: String)
