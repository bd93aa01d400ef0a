/*
 * Mirrors document states reported by the active solution's opened-document-state service into
 * shared DotnetDocumentStateEntity records. A reactive query yields that service while the
 * solution entity exists, and each reported state is written in a change transaction keyed by
 * document id and service provider uid.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookupOne
import fleet.common.document.DocumentEntity
import fleet.common.services.singleService
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.rete.collect
import fleet.kernel.rete.filterNotNull
import fleet.kernel.rete.query
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.common.entities.DotnetDocumentStateEntity
import fleet.plugins.dotnet.common.services.DotnetOpenedDocumentStateService

suspend fun watchOpenedDocumentStates(activeSolutionEntity: ActiveSolutionFileEntity) {
  collect(
    query {
      // Yields null once the solution entity is gone, so filterNotNull passes no service on.
      if (activeSolutionEntity.exists()) singleService(
        DotnetOpenedDocumentStateService::class,
        activeSolutionEntity.root
      )
      else null
    }.filterNotNull()
  ) { stateService ->
    stateService.subscribeForDocumentState().collect { documentState ->
      change {
        // States for documents with no DocumentEntity are skipped, and the transaction writes
        // nothing.
        val document = byUidOrNull<DocumentEntity>(documentState.documentId) ?: return@change
        // One state entity per document and producing service: update it, or create it on first report
        val state = lookupOne(DotnetDocumentStateEntity::key, documentState.documentId to stateService.provider.uid)
        if (state == null) {
          newShared(DotnetDocumentStateEntity::class) {
            key = documentState.documentId to stateService.provider.uid
            root = activeSolutionEntity.root
            this.document = document
            producer = stateService
            this.state = documentState.state
          }
        }
        else {
          // Only the state value changes; key, root, document and producer keep what was set at
          // creation.
          state.state = documentState.state
        }
      }
    }
  }
}
