// Stand-in for the host IDE's API: plug-ins, their scopes and their contributions.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import kotlinx.coroutines.CoroutineScope

interface Plugin<T> {
  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)

  interface Key<T>
}

class PluginScope(val key: Plugin.Key<*>, scope: CoroutineScope) : CoroutineScope by scope {
  init {
    synchronized(scopes) { scopes[key] = this }
  }
}

private val scopes = HashMap<Plugin.Key<*>, PluginScope>()

fun findPluginScope(key: Plugin.Key<*>): PluginScope = synchronized(scopes) { scopes[key] } ?: error("plugin $key is not loaded")

@JvmName("pluginScopeOf")
fun Plugin.Key<*>.findPluginScope(): PluginScope = findPluginScope(this)

/** A long-running part of a plug-in, started by the host after the plug-in is loaded. */
interface Worker {
  suspend fun start()
}

/** What a plug-in contributes while it loads: entities, workers and hooks. */
class ContributionScope(change: ChangeScope, val pluginScope: PluginScope) : ChangeScope by change {
  val workers = mutableListOf<Worker>()
  val postInstallHooks = mutableListOf<suspend () -> Unit>()
}

fun ContributionScope.worker(worker: Worker) {
  workers += worker
}
