package fleet.plugins.dotnet.common.api

import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/**
 * A project an opened document belongs to.
 */
@Serializable
data class DocumentProject(val descriptor: FleetDotnetProjectDescriptor)

@Serializable
sealed interface DocumentStateResult {
  /**
   * The backend analyses the document as part of [projects].
   */
  @Serializable
  data class OpenedWithCodeInsight(val projects: List<DocumentProject>) : DocumentStateResult
}

/**
 * The state of the document whose uid is [documentId].
 */
@Serializable
data class DocumentState(val documentId: UID, val state: DocumentStateResult)

@Rpc
interface DotnetOpenedDocumentStateApi : RemoteApi<Unit> {
  /**
   * The states of the opened documents, each as it changes.
   */
  suspend fun subscribeForDocumentState(): Flow<DocumentState>
}
