// Stand-in for the host IDE's API: toolchain descriptions.
package fleet.toolchain.protocol

import fleet.api.FileAddress
import kotlinx.serialization.Serializable

@Serializable
data class ToolchainKind(val id: String)

@Serializable
data class ToolchainProperties(val values: Map<String, String>)

@Serializable
data class ToolchainDescription(
  val path: FileAddress,
  val name: String,
  val properties: ToolchainProperties = emptyProperties,
) {
  companion object {
    val emptyProperties = ToolchainProperties(emptyMap())
  }
}
