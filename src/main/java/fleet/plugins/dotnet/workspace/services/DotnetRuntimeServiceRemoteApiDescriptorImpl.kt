/*
 * Describes the DotnetRuntimeService remote API to the RPC layer. getSignature gives each method's
 * parameters and result serializer, call runs a named method on a real implementation, and
 * clientStub wraps a transport function into a DotnetRuntimeServiceClientStub. The two when blocks
 * list the same five names; a name present in only one of them would resolve a signature but fail
 * to run, or the reverse.
 */
package fleet.plugins.dotnet.workspace.services

import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * Not intended to be used directly
 */
object DotnetRuntimeServiceRemoteApiDescriptorImpl: RemoteApiDescriptor<DotnetRuntimeService> {

  /**
   * None of the five methods takes parameters. The discover methods return lists, the active ones
   * return nullable values, and subscribeChanges returns an unshared flow of Unit. Any other name
   * throws IllegalStateException via error.
   */
  override fun getSignature(methodName: String): RpcSignature {
    return when(methodName) {
      "discoverMsBuilds" -> RpcSignature(
        methodName = "discoverMsBuilds",
        parameters = emptyArray(),
        returnType = RemoteKind.Data(
          ListSerializer(MsBuildDescriptor.serializer())
        )
      )

      "getActiveDotnetCli" -> RpcSignature(
        methodName = "getActiveDotnetCli",
        parameters = emptyArray(),
        returnType = RemoteKind.Data(
          DotnetCli.serializer().nullable
        )
      )

      "getActiveMsBuild" -> RpcSignature(
        methodName = "getActiveMsBuild",
        parameters = emptyArray(),
        returnType = RemoteKind.Data(
          MsBuildDescriptor.serializer().nullable
        )
      )

      "subscribeChanges" -> RpcSignature(
        methodName = "subscribeChanges",
        parameters = emptyArray(),
        returnType = RemoteKind.Flow(
          item = RemoteKind.Data(
            Unit.serializer()
          ),
          isShared = false
        )
      )

      "discoverDotnetCli" -> RpcSignature(
        methodName = "discoverDotnetCli",
        parameters = emptyArray(),
        returnType = RemoteKind.Data(
          ListSerializer(DotnetCli.serializer())
        )
      )

      else -> error("fleet.plugins.dotnet.workspace.services.DotnetRuntimeService does not have method $methodName")
    }
  }

  override suspend fun call(
    impl: DotnetRuntimeService,
    methodName: String,
    args: Array<out Any?>
  ): Any? {
    // The args array is never read, since no method has parameters.
    return when(methodName) {
      "discoverMsBuilds" -> impl.discoverMsBuilds()

      "getActiveDotnetCli" -> impl.getActiveDotnetCli()

      "getActiveMsBuild" -> impl.getActiveMsBuild()

      "subscribeChanges" -> impl.subscribeChanges()

      "discoverDotnetCli" -> impl.discoverDotnetCli()

      else -> error("fleet.plugins.dotnet.workspace.services.DotnetRuntimeService does not have method $methodName")
    }
  }

  override fun clientStub(proxy: suspend (methodName: String, args: Array<out Any?>) -> Any?): DotnetRuntimeService {
      return DotnetRuntimeServiceClientStub(proxy)
  }

  /**
   * Fully qualified interface name, the same text used in the error messages above.
   */
  override val apiFqn: String
    get() = "fleet.plugins.dotnet.workspace.services.DotnetRuntimeService"

}
