// Stand-in for the host IDE's API: the kernel (changes, shared entities, reactive reads, services).
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookupOne
import fleet.kernel.plugins.PluginScope
import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass

interface SharedEntity : Entity

interface DurableEntity : Entity {
  val uid: UID get() = error("$this has no uid")
}

interface ResolvableApiEntity : Entity

interface SharedChangeScope : ChangeScope

private object Shared : SharedChangeScope

/** The running kernel: the store plus the implementations behind service entities. */
class Kernel : AbstractCoroutineContextElement(Kernel) {
  private val implementations = HashMap<Int, Any>()

  fun bind(service: Entity, implementation: Any) = synchronized(implementations) {
    implementations[Db.eidOf(service)] = implementation
  }

  fun implementationOf(service: Entity): Any? = synchronized(implementations) { implementations[Db.eidOf(service)] }

  /** Gives the api of [service] through [descriptor]: its client stub calls the implementation. */
  fun <Api> resolve(service: Entity, descriptor: RemoteApiDescriptor<Api>): Api {
    val implementation = implementationOf(service) ?: error("$service is not served")
    return descriptor.clientStub { method, args ->
      @Suppress("UNCHECKED_CAST")
      descriptor.call(implementation as Api, method, args)
    }
  }

  companion object Key : CoroutineContext.Key<Kernel> {
    val current: Kernel = Kernel()
  }
}

fun getKernel(context: CoroutineContext): Kernel = context[Kernel] ?: Kernel.current

@JvmName("kernelOf")
fun CoroutineContext.getKernel(): Kernel = getKernel(this)

suspend fun <T> change(body: ChangeScope.() -> T): T = transact(body)

/** A change for callers that don't suspend; readers see it when it is done. */
fun <T> transact(body: ChangeScope.() -> T): T {
  val result = Db.read { Shared.body() }
  Db.bump()
  return result
}

fun <T> ChangeScope.shared(body: SharedChangeScope.() -> T): T = Shared.body()

fun <T : Entity> ChangeScope.newShared(c: KClass<T>, init: T.() -> Unit): T = shared { new(c, init) }

inline fun <reified T : Entity> ChangeScope.newShared(noinline init: T.() -> Unit): T = newShared(T::class, init)

inline fun <reified T : DurableEntity> byUidOrNull(uid: UID): T? = lookupOne(DurableEntity::uid, uid) as? T

/** The value of [query] now and after each change, without repeats. */
fun <T> queryAsFlow(query: () -> T): Flow<T> = Db.version.map { Db.read(query) }.distinctUntilChanged()

suspend fun <T : Any> waitForNotNull(query: () -> T?): T = queryAsFlow(query).filterNotNull().first()

suspend fun <T : Any> waitForNotNullWithTimeoutOrNull(timeMillis: Long, query: () -> T?): T? =
  withTimeoutOrNull(timeMillis) { waitForNotNull(query) }

/** Runs [body] for each entity of the type in its own coroutine, cancelled when the entity goes. */
suspend fun <T : Entity> launchOnEachEntity(c: KClass<T>, body: suspend CoroutineScope.(T) -> Unit): Unit = coroutineScope {
  val jobs = HashMap<T, Job>()
  Db.version.collect {
    val current = byEntityType(c)
    (jobs.keys - current).forEach { jobs.remove(it)?.cancel() }
    (current - jobs.keys).forEach { entity -> jobs[entity] = launch { body(entity) } }
  }
}

suspend fun <T : Entity> launchOnEachEntity(type: EntityType<T>, body: suspend CoroutineScope.(T) -> Unit) =
  launchOnEachEntity(type.entityClass, body)

suspend inline fun <reified T : Entity> launchOnEachEntity(noinline body: suspend CoroutineScope.(T) -> Unit) =
  launchOnEachEntity(T::class, body)

/** Runs [attempt] while [condition] holds; null when the condition is false or turns false first. */
suspend fun <T> tryWithCondition(condition: () -> Boolean, attempt: suspend CoroutineScope.() -> T): T? = coroutineScope {
  if (!Db.read(condition)) return@coroutineScope null
  val work = async { attempt() }
  val watcher = launch {
    queryAsFlow(condition).first { !it }
    work.cancel()
  }
  try {
    work.await()
  }
  catch (e: kotlinx.coroutines.CancellationException) {
    if (!work.isCancelled || !Db.read { !condition() }) throw e
    null
  }
  finally {
    watcher.cancel()
  }
}

/** Runs [body] for as long as all [entities] exist. */
suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T? =
  tryWithCondition({ entities.all { it.exists() } }, body)

/** Launches [body] in the plug-in's scope, for as long as [entities] exist. */
fun PluginScope.saga(vararg entities: Entity, body: suspend CoroutineScope.() -> Unit): Job =
  launch { withEntities(*entities, body = body) }
