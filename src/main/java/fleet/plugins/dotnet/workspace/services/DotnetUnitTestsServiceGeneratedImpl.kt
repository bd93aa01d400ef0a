/*
 * Entity-backed implementation of DotnetUnitTestsService. Its properties read and write attributes
 * by the ids held in the schema, and launch forwards to the API resolved through the kernel.
 */
package fleet.plugins.dotnet.workspace.services

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.kernel.Kernel
import fleet.kernel.getKernel
import fleet.rpc.RemoteApiDescriptor

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.channels.SendChannel

/**
 * Not intended to be used directly
 */
class DotnetUnitTestsServiceGeneratedImpl(eid: Int,
                                          initialized: Boolean,
                                          val entitySchema: DotnetUnitTestsServiceGeneratedSchema) : BaseEntity(eid = eid, entityClass = DotnetUnitTestsService::class, initialized = initialized), DotnetUnitTestsService {

  /**
   * RTget's result is forced with !!, so reading uid, api or provider before it is set throws.
   * sourceOfTruth below is nullable and has no such check.
   */
  override var uid: fleet.util.UID
    get() = RTget(this, entitySchema.uidAttr)!!
    set(value) = RTset(this, entitySchema.uidAttr, value)

  override var api: String
    get() = RTget(this, entitySchema.apiAttr)!!
    set(value) = RTset(this, entitySchema.apiAttr, value)

  override var provider: fleet.common.topology.ServiceProviderEntity
    get() = RTget(this, entitySchema.providerAttr)!!
    set(value) = RTset(this, entitySchema.providerAttr, value)

  override var sourceOfTruth: fleet.common.topology.ServiceEntity2?
    get() = RTget(this, entitySchema.sourceOfTruthAttr)
    set(value) = RTset(this, entitySchema.sourceOfTruthAttr, value)

  /**
   * Takes the kernel from the calling coroutine's context, resolves the API with the unit-tests
   * remote API descriptor, and calls launch on the result with the same arguments.
   */
  override suspend fun launch(request: UnitTestLaunchRequest, output: SendChannel<UnitTestEventsBatch>) {
    resolve(kernel = coroutineContext.getKernel(), remoteApiDescriptor = fleet.plugins.dotnet.workspace.services.DotnetUnitTestsServiceRemoteApiDescriptorImpl).launch(request, output)
  }

  /**
   * Naming the DotnetUnitTestsService supertype selects which inherited resolve implementation
   * this call delegates to.
   */
  override fun resolve(kernel: Kernel, remoteApiDescriptor: RemoteApiDescriptor<DotnetUnitTestsApi>): DotnetUnitTestsApi = super<DotnetUnitTestsService>.resolve(kernel, remoteApiDescriptor)

}
