/*
 * Describes the solution configuration and platform service to the RPC layer. getSignature gives
 * the wire shape of each method, call dispatches an incoming name and argument array to the
 * implementation, and clientStub wraps a proxy on the calling side. The two method names appear in
 * both when expressions and must stay in step with each other and with the stub.
 */
package fleet.plugins.dotnet.workspace.services

import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature

import kotlinx.serialization.builtins.serializer

/**
 * Method names must match the client stub's; an unknown name throws IllegalStateException.
 */
object SolutionConfigurationAndPlatformApiRemoteApiDescriptorImpl : RemoteApiDescriptor<SolutionConfigurationAndPlatformService> {
  /**
   * The fully qualified service name, which is repeated in the error messages below.
   */
  override val apiFqn: String
    get() = "fleet.plugins.dotnet.workspace.services.SolutionConfigurationAndPlatformService"

  /**
   * subscribe returns an unshared flow of SolutionConfigurationAndPlatform values. The setter
   * takes two strings and returns Unit.
   */
  override fun getSignature(methodName: String): RpcSignature = when (methodName) {
    "subscribe" -> RpcSignature(
      methodName = "subscribe",
      parameters = emptyArray(),
      returnType = RemoteKind.Flow(item = RemoteKind.Data(SolutionConfigurationAndPlatform.serializer()), isShared = false)
    )
    "setConfigurationAndPlatform" -> RpcSignature(
      methodName = "setConfigurationAndPlatform",
      parameters = arrayOf(
        ParameterDescriptor(name = "configuration", kind = RemoteKind.Data(String.serializer())),
        ParameterDescriptor(name = "platform", kind = RemoteKind.Data(String.serializer())),
      ),
      returnType = RemoteKind.Data(Unit.serializer())
    )
    else -> error("fleet.plugins.dotnet.workspace.services.SolutionConfigurationAndPlatformService does not have method $methodName")
  }

  /**
   * Arguments are read by position in the order the signature lists them, configuration first. A
   * short array or a non-string argument throws.
   */
  override suspend fun call(impl: SolutionConfigurationAndPlatformService, methodName: String, args: Array<out Any?>): Any? = when (methodName) {
    "subscribe" -> impl.subscribe()
    "setConfigurationAndPlatform" -> impl.setConfigurationAndPlatform(configuration = args[0] as String, platform = args[1] as String)
    else -> error("fleet.plugins.dotnet.workspace.services.SolutionConfigurationAndPlatformService does not have method $methodName")
  }

  override fun clientStub(proxy: suspend (String, Array<out Any?>) -> Any?): SolutionConfigurationAndPlatformService =
    SolutionConfigurationAndPlatformServiceClientStub(proxy)
}
