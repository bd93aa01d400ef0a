// Stand-in for the host IDE's API: loggers.
package fleet.util.logging

import kotlin.reflect.KClass

/** Writes to stderr; debug lines only when the system property `fleet.log.debug` is true. */
class KLogger(val name: String) {
  private val debugEnabled get() = System.getProperty("fleet.log.debug").toBoolean()

  private fun log(level: String, message: String) = System.err.println("[$level] $name: $message")

  fun debug(message: () -> String) { if (debugEnabled) log("DEBUG", message()) }
  fun info(message: () -> String) = log("INFO", message())
  fun warn(message: () -> String) = log("WARN", message())
  fun error(message: () -> String) = log("ERROR", message())
  fun error(message: String) = log("ERROR", message)
  fun error(t: Throwable) = log("ERROR", t.stackTraceToString())
}

object KLoggers {
  fun logger(kClass: KClass<*>): KLogger = KLogger(kClass.qualifiedName ?: kClass.toString())
}

inline fun <reified T : Any> logger(): KLogger = KLoggers.logger(T::class)
