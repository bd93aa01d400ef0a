package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.lookupOne
import fleet.api.CleanupPolicy
import fleet.api.HostId
import fleet.common.cleanup.register
import fleet.common.topology.Fsdaemon
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.shared
import fleet.kernel.waitForNotNull
import fleet.plugins.dotnet.common.entities.InstalledDotnetBackendEntity
import fleet.plugins.dotnet.common.getBackendBinDir
import fleet.plugins.dotnet.workspace.constants.dotnetArtifactsExpiry
import fleet.util.logging.logger
import kotlinx.coroutines.async

/**
 * The file the language backend is started from, in the backend's folder.
 */
internal const val DotnetBackendExecutable: String = "dotnet-backend"

internal object DotnetBackendExceptionProvider {
  val logger = logger<DotnetBackendExceptionProvider>()
}

/**
 * Stops every running backend by deleting its entity.
 */
internal suspend fun stopBackend() = change(DeleteAllDotnetBackends)

/**
 * The backend installed on the host, null until there is one.
 */
internal fun hostBackendService(hostId: HostId): InstalledDotnetBackendEntity? =
  lookupOne(InstalledDotnetBackendEntity::hostId, hostId)

/**
 * Installs the backend on the host as work of the plug-in's scope, cancelled with the caller. Its
 * folder is registered for cleanup once unused for the artifacts' expiry.
 */
internal suspend fun installBackend(hostId: HostId, pluginScope: PluginScope) {
  val install = pluginScope.async {
    val fsdaemon = waitForNotNull { Fsdaemon.lookup(hostId = hostId) }
    fsdaemon.cleanup.register(CleanupPolicy.byTimeUnused(dotnetArtifactsExpiry()), fsdaemon.host.fs.getBackendBinDir())
    DotnetWorkspacePlugin.logger.info { "Installed the .NET backend on $hostId" }
    change {
      shared {
        new(InstalledDotnetBackendEntity::class) { this.hostId = hostId }
      }
    }
  }
  try {
    install.await()
  }
  finally {
    install.cancel()
  }
}
