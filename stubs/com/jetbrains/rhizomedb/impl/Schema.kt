// Stand-in for the host IDE's API: entity classes, generated schemas and proxied entities.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.lookupImpl as lookupInStore
import fleet.kernel.Kernel
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.Collections
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

abstract class BaseEntity(val eid: Int, val entityClass: KClass<*>, val initialized: Boolean) : Entity {
  internal val attributes: MutableMap<Long, Any?> = Collections.synchronizedMap(HashMap())

  override fun toString(): String = "${entityClass.simpleName}#$eid"
}

interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

/** What a generated registrar declares its schema through; attributes are shared by name here. */
class SchemaBuilder

class RTSchemaConstructor(vararg val flags: Boolean)

/** Attribute ids by property name, shared by all schemas. */
private object Attributes {
  val ids = HashMap<String, Int>()
  fun of(name: String): Int = synchronized(ids) { ids.getOrPut(name) { ids.size + 1 } }
}

/** Supertypes come from the entity's own Kotlin interfaces in this store, so none is recorded. */
fun RTsuperclass(builder: SchemaBuilder, c: KClass<*>) = Unit

@JvmName("superclassOf")
fun SchemaBuilder.RTsuperclass(c: KClass<*>) = RTsuperclass(this, c)

fun RTfindAttribute(builder: SchemaBuilder, property: KProperty<*>): Int? = Attributes.of(property.name)

@JvmName("findAttributeOf")
fun SchemaBuilder.RTfindAttribute(property: KProperty<*>): Int? = RTfindAttribute(this, property)

fun RTaddPropertyToAttribute(builder: SchemaBuilder, attribute: Int, property: KProperty<*>) {
  check(Attributes.of(property.name) == attribute) { "${property.name} is bound to another attribute" }
}

@JvmName("addPropertyToAttributeOf")
fun SchemaBuilder.RTaddPropertyToAttribute(attribute: Int, property: KProperty<*>) = RTaddPropertyToAttribute(this, attribute, property)

fun <T> RTdeclareAttribute(builder: SchemaBuilder, property: KProperty1<*, T?>, ident: String, schema: RTSchemaConstructor): Int =
  Attributes.of(property.name)

@Suppress("UNCHECKED_CAST")
fun <T> RTget(entity: Entity, attribute: Long): T = (entity as BaseEntity).attributes[attribute] as T

fun RTset(entity: Entity, attribute: Long, value: Any?) {
  (entity as BaseEntity).attributes[attribute] = value
}

/** Sets the attribute of that name, also on a property that has no setter. */
fun Entity.setAttribute(name: String, value: Any?) {
  if (this is BaseEntity) attributes[Attributes.of(name).toLong()] = value
  else (Proxy.getInvocationHandler(this) as EntityHandler).values[name] = value
}

fun <T : Entity, V> lookupImpl(db: Db, property: KProperty1<T, V>, value: V, c: KClass<T>): Set<T> =
  lookupInStore(c, property, value)

private val factories = HashMap<KClass<*>, EntityFactory?>()

/** Uses the type's `<Type>GeneratedRegistrar` where there is one, else a proxy of the interface. */
internal fun <T : Entity> createEntity(c: KClass<T>, eid: Int): T {
  val factory = synchronized(factories) {
    factories.getOrPut(c) {
      val registrar = try {
        Class.forName(c.java.name + "GeneratedRegistrar").getField("INSTANCE").get(null) as SchemaRegistrar
      } catch (_: ClassNotFoundException) { null }
      registrar?.run { SchemaBuilder().registerSchema() }
    }
  }
  @Suppress("UNCHECKED_CAST")
  return (factory?.create(eid, false) ?: EntityHandler(eid, c).view(c)) as T
}

/** Properties live in a map; default methods run as written; other calls go to the service's implementation. */
class EntityHandler(val eid: Int, val type: KClass<*>) : InvocationHandler {
  val values: MutableMap<String, Any?> = Collections.synchronizedMap(HashMap())

  fun view(c: KClass<*>): Entity =
    Proxy.newProxyInstance(c.java.classLoader, arrayOf(c.java), this) as Entity

  override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
    val arguments = args ?: emptyArray()
    when {
      method.name == "equals" && arguments.size == 1 -> return arguments[0] != null && Proxy.isProxyClass(arguments[0]!!.javaClass) &&
        (Proxy.getInvocationHandler(arguments[0]) as? EntityHandler)?.eid == eid
      method.name == "hashCode" && arguments.isEmpty() -> return eid
      method.name == "toString" && arguments.isEmpty() -> return "${type.simpleName}#$eid"
    }
    val name = method.name
    if (arguments.isEmpty() && (name.startsWith("get") && name.length > 3 || name.startsWith("is") && name.length > 2)) {
      val property = if (name.startsWith("get")) name.substring(3).replaceFirstChar { it.lowercase() } else name
      if (values.containsKey(property) || !method.isDefault) {
        return values[property] ?: primitiveDefault(method.returnType)
      }
    }
    if (arguments.size == 1 && name.startsWith("set") && name.length > 3 && method.returnType == Void.TYPE) {
      val base = name.substring(3)
      val property = if (method.declaringClass.methods.any { it.name == "is$base" }) "is$base" else base.replaceFirstChar { it.lowercase() }
      values[property] = arguments[0]
      return null
    }
    try {
      if (method.isDefault) return InvocationHandler.invokeDefault(proxy, method, *arguments)
      val impl = Kernel.current.implementationOf(proxy as Entity)
        ?: error("${type.simpleName}#$eid has no implementation for ${method.name}")
      return method.invoke(impl, *arguments)
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  private fun primitiveDefault(c: Class<*>): Any? = when (c) {
    java.lang.Boolean.TYPE -> false
    Integer.TYPE -> 0
    java.lang.Long.TYPE -> 0L
    else -> null
  }
}
