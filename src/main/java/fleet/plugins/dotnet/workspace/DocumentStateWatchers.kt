package fleet.plugins.dotnet.workspace

import fleet.kernel.launchOnEachEntity
import fleet.plugins.dotnet.common.entities.DotnetDocumentStateEntity
import kotlinx.coroutines.CoroutineScope

// Launches a coroutine for every document state entity.
internal val launchDocumentStateWatchers: suspend CoroutineScope.() -> Unit = {
  launchOnEachEntity<DotnetDocumentStateEntity> {
  }
}
