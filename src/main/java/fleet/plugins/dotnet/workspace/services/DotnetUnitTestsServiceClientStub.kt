/*
 * Client side of the unit-tests service: launch passes "launch" with the request and output
 * channel to the invocation handler.
 */
package fleet.plugins.dotnet.workspace.services

import kotlinx.coroutines.channels.SendChannel

class DotnetUnitTestsServiceClientStub(val invocationHandler: suspend (methodName: String, args: Array<out Any?>) -> Any?) : DotnetUnitTestsService {

  override suspend fun launch(request: UnitTestLaunchRequest, output: SendChannel<UnitTestEventsBatch>) {
    invocationHandler("launch", arrayOf<Any?>(request, output))
  }
}
