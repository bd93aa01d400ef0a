/*
 * Serializable events that stream a unit test session: the initial test tree, then node additions,
 * output, status changes and removals addressed by integer ids, a debug launch request, and the
 * session's final status.
 */
package fleet.plugins.dotnet.workspace.services

import fleet.rpc.core.SendChannelSerializer
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.Serializable

@Serializable
sealed class UnitTestEvent {

  @Serializable
  data class TestTreeInitial(val root: UnitTestNodeDto) : UnitTestEvent()

  @Serializable
  data class NodeAdded(val parentId: Int, val node: UnitTestNodeDto) : UnitTestEvent()

  @Serializable
  data class NodeOutput(val id: Int, val messageType: OutputMessageType, val message: String) : UnitTestEvent()

  @Serializable
  data class NodeChanged(val id: Int, val itemStatus: UnitTestItemStatus, val shortMessage: String?) : UnitTestEvent()

  @Serializable
  data class NodeRemoved(val nodeId: Int) : UnitTestEvent()

  /**
   * The origin channel is serialized with SendChannelSerializer, so whoever handles the launch can
   * send UnitTestDebuggerProcessInfo back to the requester.
   */
  @Serializable
  data class UnitTestDebugProcessRequest(
    val launchSettings: ProcessLaunchSettings,
    @Serializable(with = SendChannelSerializer::class)
    val origin: SendChannel<UnitTestDebuggerProcessInfo>
  ) : UnitTestEvent()

  @Serializable
  data class SessionFinished(val status: RunUnitTestsStatus, val message: String) : UnitTestEvent()
}
