// Stand-in for the host IDE's API: rete queries, whose results are followed as they change.
package fleet.kernel.rete

import fleet.kernel.queryAsFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest

class Query<T : Any>(internal val read: () -> T?)

fun <T : Any> query(read: () -> T?): Query<T> = Query(read)

/** Null results already match nothing, so this keeps the query as it is. */
fun <T : Any> Query<T>.filterNotNull(): Query<T> = this

/** Runs [body] for each non-null result; it is cancelled when the result changes. */
suspend fun <T : Any> collect(query: Query<T>, body: suspend CoroutineScope.(T) -> Unit) {
  queryAsFlow(query.read).collectLatest { value ->
    if (value != null) coroutineScope { body(value) }
  }
}
