package fleet.plugins.dotnet.workspace.services

import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.util.UID

/**
 * Connects debugger workers to the backend, one worker per debug session.
 */
@Rpc
interface DotnetDebugApi : RemoteApi<Unit> {
  /**
   * The port on which the backend waits for the worker of [debugSessionId].
   */
  suspend fun getWebSocketPortForWorker(debugSessionId: UID): Int

  /**
   * Detaches the worker of [debugSessionId] from its process, leaving the process running.
   */
  suspend fun detachWorker(debugSessionId: UID)
}
