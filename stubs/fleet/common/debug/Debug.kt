// Stand-in for the host IDE's API: debug sessions.
package fleet.common.debug

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.SharedEntity
import fleet.protocol.debug.DebugSessionId
import kotlinx.serialization.json.JsonElement

/** A debugger of [debuggerId] working for [runNode]; [processInfo] says what it debugs. */
interface DebugSessionEntity : SharedEntity {
  var debuggerId: String
  var runNode: RunNodeEntity
  var processInfo: JsonElement
  var sessionId: DebugSessionId
  var attached: Boolean
}

fun ChangeScope.createDebugSessionEntity(
  debuggerId: String,
  runNode: RunNodeEntity,
  processInfo: JsonElement,
  sessionId: DebugSessionId,
  attached: Boolean,
): DebugSessionEntity = new(DebugSessionEntity::class) {
  this.debuggerId = debuggerId
  this.runNode = runNode
  this.processInfo = processInfo
  this.sessionId = sessionId
  this.attached = attached
}
