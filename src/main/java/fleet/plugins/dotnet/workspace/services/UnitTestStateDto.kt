/*
 * Serializable per-node test state made of a numeric id, an item status and a short message.
 */
package fleet.plugins.dotnet.workspace.services

import kotlinx.serialization.Serializable

@Serializable
data class UnitTestStateDto(
  val id: Int,
  val itemStatus: UnitTestItemStatus,
  val shortMessage: String
)
