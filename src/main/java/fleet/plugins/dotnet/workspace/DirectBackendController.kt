package fleet.plugins.dotnet.workspace

import fleet.api.HostId
import fleet.plugins.smartMode.protocol.BackendRequirements
import fleet.plugins.smartMode.workspace.BackendController
import kotlinx.coroutines.CoroutineScope

// Runs the backend body in place, without any extra setup.
object DirectBackendController : BackendController {
  override suspend fun CoroutineScope.runBackend(id: HostId, requirements: BackendRequirements, cc: suspend () -> Unit) {
    // Ignores id and requirements; returns only after cc completes in the caller's coroutine.
    cc()
  }
}
