// Stand-in for the host IDE's API: RPC byte blobs and the channel serializer.
package fleet.rpc.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
class Blob(val bytes: ByteArray)

/**
 * Calls run in one process, so a channel is carried by reference: encoding registers it under a
 * new id, decoding takes it out of the registry again.
 */
class SendChannelSerializer<T>(@Suppress("unused") private val element: KSerializer<T>) : KSerializer<SendChannel<T>> {
  override val descriptor = PrimitiveSerialDescriptor("fleet.rpc.core.SendChannel", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: SendChannel<T>) {
    val id = nextId.incrementAndGet().toString()
    registry[id] = value
    encoder.encodeString(id)
  }

  @Suppress("UNCHECKED_CAST")
  override fun deserialize(decoder: Decoder): SendChannel<T> {
    val id = decoder.decodeString()
    return (registry.remove(id) ?: error("Unknown channel $id")) as SendChannel<T>
  }

  private companion object {
    val nextId = AtomicLong()
    val registry = ConcurrentHashMap<String, SendChannel<*>>()
  }
}
