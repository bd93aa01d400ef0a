// Stand-in for the host IDE's API: the in-memory entity database (entities, changes and reads).
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.EntityHandler
import com.jetbrains.rhizomedb.impl.createEntity
import kotlinx.coroutines.flow.MutableStateFlow
import java.lang.reflect.Proxy
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

interface Entity

interface LegacyEntity : Entity

@Target(AnnotationTarget.CLASS)
annotation class Ident(val ident: String)

/** A companion that names an entity type, so `launchOnEachEntity(Type)` and `Type.each()` work. */
open class EntityType<T : Entity>(val entityClass: KClass<T>) {
  fun each(): Set<T> = byEntityType(entityClass)
}

/** An attribute reached through a companion, as in `Type.idAttr.entities(value)`. */
class Attribute<T : Entity, V>(val entityClass: KClass<T>, val property: KProperty1<T, V>)

fun <T : Entity, V> Attribute<T, V>.entities(value: V): Set<T> = lookupImpl(entityClass, property, value)

fun <T : Entity, V> entity(attribute: Attribute<T, V>, value: V): T? = attribute.entities(value).firstOrNull()

/** The one store: entities by eid behind one lock, and a version that every change bumps. */
object Db {
  val lock = Any()
  private var nextEid = 1
  private val entities = LinkedHashMap<Int, Entity>()
  private val keys = HashMap<Pair<KClass<*>, Any?>, Int>()
  private val views = HashMap<Pair<Int, KClass<*>>, Entity>()
  val version = MutableStateFlow(0L)

  fun <T> read(body: () -> T): T = synchronized(lock) { body() }

  /** Empties the store, as a new workspace starts with none. */
  fun clear() {
    synchronized(lock) {
      entities.clear()
      keys.clear()
      views.clear()
    }
    bump()
  }

  fun all(): List<Entity> = synchronized(lock) { entities.values.toList() }

  fun exists(entity: Entity): Boolean = synchronized(lock) { entities[eidOf(entity)] != null }

  fun eidOf(entity: Any): Int = when (entity) {
    is com.jetbrains.rhizomedb.impl.BaseEntity -> entity.eid
    else -> (Proxy.getInvocationHandler(entity) as EntityHandler).eid
  }

  internal fun <T : Entity> create(c: KClass<T>, key: Any?, init: T.() -> Unit): T = synchronized(lock) {
    if (key != null) {
      keys[c to key]?.let { eid -> entities[eid] }?.let { existing ->
        @Suppress("UNCHECKED_CAST")
        return (existing as T).apply(init)
      }
    }
    val eid = nextEid++
    val entity = createEntity(c, eid)
    entity.init()
    entities[eid] = entity
    if (key != null) keys[c to key] = eid
    entity
  }

  internal fun delete(entity: Entity) = synchronized(lock) {
    val eid = eidOf(entity)
    entities.remove(eid)
    keys.values.remove(eid)
    views.keys.removeIf { it.first == eid }
  }

  internal fun bump() {
    version.value = version.value + 1
  }

  /** Entities of a type; a type with an [Ident] also sees service entities registered for that api. */
  fun <T : Entity> ofType(c: KClass<T>): Set<T> = synchronized(lock) {
    val ident = c.java.getAnnotation(Ident::class.java)?.ident
    val result = LinkedHashSet<T>()
    for ((eid, e) in entities) {
      if (c.isInstance(e)) {
        @Suppress("UNCHECKED_CAST")
        result += e as T
      }
      else if (ident != null && Proxy.isProxyClass(e.javaClass)) {
        val handler = Proxy.getInvocationHandler(e) as EntityHandler
        if (handler.values["api"] == ident) {
          @Suppress("UNCHECKED_CAST")
          result += views.getOrPut(eid to c) { handler.view(c) } as T
        }
      }
    }
    result
  }
}

interface ChangeScope {
  fun <T : Entity> new(c: KClass<T>, init: T.() -> Unit = {}): T = Db.create(c, null, init)

  /** Creates the entity once per [key] and type; a second call with the same key updates it. */
  fun <T : Entity> new(key: Any?, c: KClass<T>, init: T.() -> Unit): T = Db.create(c, key, init)

  fun delete(entity: Entity) {
    Db.delete(entity)
  }

  /** Deletes this entity; false when it was already gone. */
  fun Entity.delete(): Boolean = exists().also { delete(this) }
}

class DbContext private constructor() {
  val impl: Db get() = Db

  companion object {
    val threadBound: DbContext = DbContext()
  }
}

fun <T : Entity> byEntityType(c: KClass<T>): Set<T> = Db.ofType(c)

fun <T : Entity, V> lookup(property: KProperty1<T, V>, value: V): Set<T> = lookupImpl(null, property, value)

fun <T : Entity, V> lookupOne(property: KProperty1<T, V>, value: V): T? = lookup(property, value).firstOrNull()

fun Entity.exists(): Boolean = Db.exists(this)

internal fun <T : Entity, V> lookupImpl(c: KClass<T>?, property: KProperty1<T, V>, value: V): Set<T> {
  val candidates = if (c != null) Db.ofType(c) else Db.all()
  val result = LinkedHashSet<T>()
  for (e in candidates) {
    @Suppress("UNCHECKED_CAST")
    val v = try { property.get(e as T) } catch (_: ClassCastException) { continue } catch (_: NullPointerException) { continue }
    if (v == value) result += e as T
  }
  return result
}
