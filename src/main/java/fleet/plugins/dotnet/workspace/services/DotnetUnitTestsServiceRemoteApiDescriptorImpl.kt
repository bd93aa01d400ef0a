/*
 * Describes the remote interface of DotnetUnitTestsService by method name. getSignature tells the
 * RPC layer how to serialize each parameter and the result, call dispatches an incoming invocation
 * to a real implementation, and clientStub wraps a proxy function into a client-side service. Only
 * launch is known, and any other name fails with an error.
 */
package fleet.plugins.dotnet.workspace.services

import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature

import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.serializer

public object DotnetUnitTestsServiceRemoteApiDescriptorImpl : RemoteApiDescriptor<DotnetUnitTestsService> {
  /**
   * launch takes a serialized UnitTestLaunchRequest and a send channel of UnitTestEventsBatch
   * values, and it returns Unit.
   */
  public override fun getSignature(methodName: String): RpcSignature = when (methodName) {
    "launch" -> RpcSignature(methodName = "launch", parameters = arrayOf(ParameterDescriptor(name = "request",
                                                                                            kind = RemoteKind.Data(serializer<UnitTestLaunchRequest>())),
                                                                         ParameterDescriptor(name = "output",
                                                                                             kind = RemoteKind.SendChannel(RemoteKind.Data(serializer<UnitTestEventsBatch>()), false))),
                             returnType = RemoteKind.Data(serializer<Unit>()))
    else -> error("fleet.plugins.dotnet.workspace.services.DotnetUnitTestsService does not have method $methodName")
  }

  public override suspend fun call(impl: DotnetUnitTestsService, methodName: String, args: Array<*>): Any? = when(methodName) {
    "launch" -> {
      // Arguments are cast by position, so args must hold the request at index 0 and the channel
      // at index 1, in the order getSignature lists them. A value of the wrong type throws
      // ClassCastException.
      impl.launch(request = ( args[0] as UnitTestLaunchRequest),
                  output = ( args[1] as SendChannel<UnitTestEventsBatch>))
      // Unit is returned explicitly to match the declared return type of launch.
      Unit
    }
    else -> error("fleet.plugins.dotnet.workspace.services.DotnetUnitTestsService does not have method $methodName")
  }

  public override fun clientStub(proxy: suspend (String, Array<*>) -> Any?): DotnetUnitTestsService = DotnetUnitTestsServiceClientStub(proxy)

  public override val apiFqn: String = "fleet.plugins.dotnet.workspace.services.DotnetUnitTestsService"
}
