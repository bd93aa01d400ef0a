/*
 * Serializable recursive test tree in which each node holds a title, a state, a nullable source
 * location and its child nodes.
 */
package fleet.plugins.dotnet.workspace.services

import fleet.api.SourcePosition
import kotlinx.serialization.Serializable

@Serializable
data class UnitTestNodeDto(
  val title: String,
  val state: UnitTestStateDto,
  val location: SourcePosition?,
  val children: List<UnitTestNodeDto>
)
