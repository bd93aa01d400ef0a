// Stand-in for the host IDE's API: debug session ids.
package fleet.protocol.debug

import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
data class DebugSessionId(val uid: UID)
