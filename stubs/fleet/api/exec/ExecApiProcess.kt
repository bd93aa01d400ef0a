// Stand-in for the host IDE's API: a started process and its output streams.
package fleet.api.exec

import fleet.rpc.core.Blob
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ReceiveChannel

/** Output ends when a channel is closed; [exitCode] completes when the process ends. */
class ExecApiProcess(
  val stdout: ReceiveChannel<Blob>,
  val stderr: ReceiveChannel<Blob>,
  val pid: Int? = null,
  val exitCode: Deferred<Int>? = null,
)
