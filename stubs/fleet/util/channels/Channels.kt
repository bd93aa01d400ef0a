// Stand-in for the host IDE's API: channel helpers.
package fleet.util.channels

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/** Both ends of one channel. */
fun <T> channels(capacity: Int): Pair<SendChannel<T>, ReceiveChannel<T>> {
  val channel = Channel<T>(capacity)
  return channel to channel
}

