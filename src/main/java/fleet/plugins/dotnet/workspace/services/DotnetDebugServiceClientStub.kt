package fleet.plugins.dotnet.workspace.services

import fleet.util.UID

/**
 * Forwards each call by method name with its arguments in parameter order.
 */
class DotnetDebugServiceClientStub(val invocationHandler: suspend (methodName: String, args: Array<out Any?>) -> Any?) : DotnetDebugService {
  override suspend fun getWebSocketPortForWorker(debugSessionId: UID): Int =
    invocationHandler("getWebSocketPortForWorker", arrayOf(debugSessionId)) as Int

  override suspend fun detachWorker(debugSessionId: UID) {
    invocationHandler("detachWorker", arrayOf(debugSessionId))
  }
}
