/*
 * A serializable value that holds a file address, a name and a version string.
 */
package fleet.plugins.dotnet.workspace.services

import fleet.api.FileAddress

import kotlinx.serialization.Serializable

@Serializable
public data class MsBuildDescriptor(
  public val path: FileAddress,
  public val name: String,
  public val version: String,
)
