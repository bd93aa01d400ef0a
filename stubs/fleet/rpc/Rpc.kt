// Stand-in for the host IDE's API: remote APIs, their descriptors and signatures.
package fleet.rpc

import kotlinx.serialization.KSerializer
import java.lang.reflect.Proxy
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.reflect.KClass

@Target(AnnotationTarget.CLASS)
annotation class Rpc

interface RemoteApi<Metadata>

sealed class RemoteKind {
  class Data(val serializer: KSerializer<*>) : RemoteKind()
  class Flow(val item: RemoteKind, val isShared: Boolean) : RemoteKind()
  class SendChannel(val item: RemoteKind, val isShared: Boolean) : RemoteKind()
}

class ParameterDescriptor(val name: String, val kind: RemoteKind)

class RpcSignature(val methodName: String, val parameters: Array<ParameterDescriptor>, val returnType: RemoteKind)

interface RemoteApiDescriptor<out T> {
  val apiFqn: String

  fun getSignature(methodName: String): RpcSignature

  suspend fun call(impl: @UnsafeVariance T, methodName: String, args: Array<out Any?>): Any?

  fun clientStub(proxy: suspend (String, Array<out Any?>) -> Any?): T
}

/** A descriptor for an api without a generated one: calls go to the methods of the same name. */
class ReflectiveApiDescriptor<T : Any>(private val api: KClass<T>) : RemoteApiDescriptor<T> {
  override val apiFqn: String get() = api.java.name

  override fun getSignature(methodName: String): RpcSignature {
    require(api.java.methods.any { it.name == methodName }) { "$apiFqn does not have method $methodName" }
    // In this stub every existing method gets the same signature, with no parameters and a Unit
    // data return, whatever the method really takes and returns; a descriptor generated for an
    // @Rpc api describes each method's own parameters and return kind.
    return RpcSignature(methodName, emptyArray(), RemoteKind.Data(kotlinx.serialization.serializer<Unit>()))
  }

  override suspend fun call(impl: T, methodName: String, args: Array<out Any?>): Any? {
    val method = api.java.methods.first { it.name == methodName && it.parameterCount == args.size + 1 }
    return suspendCoroutineUninterceptedOrReturn { continuation -> method.invoke(impl, *args, continuation) }
  }

  @Suppress("UNCHECKED_CAST")
  override fun clientStub(proxy: suspend (String, Array<out Any?>) -> Any?): T =
    Proxy.newProxyInstance(api.java.classLoader, arrayOf(api.java)) { _, method, args ->
      val arguments = args.orEmpty().toList()
      val call: suspend () -> Any? = { proxy(method.name, arguments.dropLast(1).toTypedArray()) }
      call.startCoroutineUninterceptedOrReturn(arguments.last() as Continuation<Any?>)
    } as T
}

inline fun <reified T : Any> remoteApiDescriptor(): RemoteApiDescriptor<T> = ReflectiveApiDescriptor(T::class)
