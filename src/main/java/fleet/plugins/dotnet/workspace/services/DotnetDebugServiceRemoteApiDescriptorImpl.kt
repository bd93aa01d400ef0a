/*
 * Describes DotnetDebugService for RPC by method name. getSignature gives each method's
 * serializers, call dispatches an incoming call onto a real implementation, and clientStub wraps a
 * proxy function. Only getWebSocketPortForWorker and detachWorker are known, and for any other
 * name getSignature and call throw IllegalStateException through error.
 */
package fleet.plugins.dotnet.workspace.services

import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature
import fleet.util.UID

import kotlinx.serialization.builtins.serializer

object DotnetDebugServiceRemoteApiDescriptorImpl : RemoteApiDescriptor<DotnetDebugService> {
    /**
     * This fully qualified interface name also prefixes the error messages below.
     */
    override val apiFqn: String
        get() = "fleet.plugins.dotnet.workspace.services.DotnetDebugService"

    /**
     * Both methods take a single UID named debugSessionId as serialized data.
     * getWebSocketPortForWorker returns an Int, and detachWorker returns Unit through the Unit
     * serializer.
     */
    override fun getSignature(methodName: String): RpcSignature {
        if (methodName == "getWebSocketPortForWorker") {
            return RpcSignature(
                methodName = "getWebSocketPortForWorker",
                parameters = arrayOf(
                    ParameterDescriptor(
                        name = "debugSessionId",
                        kind = RemoteKind.Data(UID.serializer()),
                    ),
                ),
                returnType = RemoteKind.Data(Int.serializer()),
            )
        }
        if (methodName == "detachWorker") {
            return RpcSignature(
                methodName = "detachWorker",
                parameters = arrayOf(
                    ParameterDescriptor(
                        name = "debugSessionId",
                        kind = RemoteKind.Data(UID.serializer()),
                    ),
                ),
                returnType = RemoteKind.Data(Unit.serializer()),
            )
        }
        error("fleet.plugins.dotnet.workspace.services.DotnetDebugService does not have method $methodName")
    }

    /**
     * Arguments arrive by position, so args[0] must be the UID. An empty array throws
     * IndexOutOfBoundsException, and a value of another type throws ClassCastException.
     */
    override suspend fun call(impl: DotnetDebugService, methodName: String, args: Array<out Any?>): Any? {
        if (methodName == "getWebSocketPortForWorker") {
            @Suppress("UNCHECKED_CAST")
            return impl.getWebSocketPortForWorker(
                debugSessionId = args[0] as UID,
            )
        }
        // The result of detachWorker is dropped and Unit is returned explicitly, which matches the
        // Unit serializer in its signature.
        if (methodName == "detachWorker") {
            @Suppress("UNCHECKED_CAST")
            impl.detachWorker(
                debugSessionId = args[0] as UID,
            )
            return Unit
        }
        error("fleet.plugins.dotnet.workspace.services.DotnetDebugService does not have method $methodName")
    }

    /**
     * The proxy has the same shape that call consumes: a method name plus an argument array,
     * returning an untyped result.
     */
    override fun clientStub(proxy: suspend (String, Array<out Any?>) -> Any?): DotnetDebugService {
        return DotnetDebugServiceClientStub(proxy)
    }
}
