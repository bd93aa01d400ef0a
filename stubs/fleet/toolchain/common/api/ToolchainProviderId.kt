// Stand-in for the host IDE's API: toolchain provider ids.
package fleet.toolchain.common.api

import kotlinx.serialization.Serializable

@Serializable
data class ToolchainProviderId(val id: String)
