/*
 * Backs the debug service entity. The four properties read and write attributes by ids the schema
 * holds, and the two debug calls forward to the resolved API. The only field is the schema, so no
 * session state lives on the entity.
 */
package fleet.plugins.dotnet.workspace.services

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.common.topology.ServiceEntity2
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.getKernel
import fleet.util.UID

import kotlin.coroutines.coroutineContext

/**
 * Attributes live under the schema's ids; each api call resolves the implementation through the
 * kernel of the calling coroutine.
 */
class DotnetDebugServiceGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: DotnetDebugServiceGeneratedSchema) :
  BaseEntity(eid, DotnetDebugService::class, initialized), DotnetDebugService {
  /**
   * The kernel is taken from the caller's coroutine context, not stored on the entity, so each
   * call resolves afresh.
   */
  override suspend fun getWebSocketPortForWorker(debugSessionId: UID): Int =
    resolve(getKernel(coroutineContext), DotnetDebugServiceRemoteApiDescriptorImpl).getWebSocketPortForWorker(debugSessionId)

  /**
   * Detaching leaves the debugged process running; RunNodeSetupStrategy calls this when a panel is
   * stopped.
   */
  override suspend fun detachWorker(debugSessionId: UID) =
    resolve(getKernel(coroutineContext), DotnetDebugServiceRemoteApiDescriptorImpl).detachWorker(debugSessionId)

  /**
   * uid, api and provider are cast to non-null types, so reading one that was never set fails at
   * the cast.
   */
  override var uid: UID
    get() = RTget<UID>(this, entitySchema.uidAttr) as UID
    set(value) = RTset(this, entitySchema.uidAttr, value)

  override var api: String
    get() = RTget<String>(this, entitySchema.apiAttr) as String
    set(value) = RTset(this, entitySchema.apiAttr, value)

  override var provider: ServiceProviderEntity
    get() = RTget<ServiceProviderEntity>(this, entitySchema.providerAttr) as ServiceProviderEntity
    set(value) = RTset(this, entitySchema.providerAttr, value)

  /**
   * sourceOfTruth alone is nullable, so an unset value reads back as null.
   */
  override var sourceOfTruth: ServiceEntity2?
    get() = RTget<ServiceEntity2?>(this, entitySchema.sourceOfTruthAttr)
    set(value) = RTset(this, entitySchema.sourceOfTruthAttr, value)
}
