/*
 * Database entity for the configuration-and-platform service, whose four attributes are read and
 * written through the runtime get and set helpers using the attribute handles held in the schema.
 * API calls are not served here: each one first resolves an implementation through the kernel
 * found in the caller's coroutine context, then forwards the call to it.
 */
package fleet.plugins.dotnet.workspace.services

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.common.topology.ServiceEntity2
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.Kernel
import fleet.kernel.getKernel
import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID

import kotlinx.coroutines.flow.Flow

import kotlin.coroutines.coroutineContext

class SolutionConfigurationAndPlatformServiceGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: SolutionConfigurationAndPlatformServiceGeneratedSchema
) : BaseEntity(eid, SolutionConfigurationAndPlatformService::class, initialized), SolutionConfigurationAndPlatformService {
  /**
   * The cast fails when the stored value is null, so uid must be set before it is read.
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
   * This is the only nullable attribute, so an unset value comes back as null.
   */
  override var sourceOfTruth: ServiceEntity2?
    get() = RTget<ServiceEntity2?>(this, entitySchema.sourceOfTruthAttr)
    set(value) = RTset(this, entitySchema.sourceOfTruthAttr, value)

  /**
   * Resolution is repeated on every call, and nothing is cached in this entity.
   */
  override suspend fun subscribe(): Flow<SolutionConfigurationAndPlatform> = resolve(getKernel(coroutineContext), SolutionConfigurationAndPlatformApiRemoteApiDescriptorImpl).subscribe()

  override suspend fun setConfigurationAndPlatform(configuration: String, platform: String) = resolve(getKernel(coroutineContext), SolutionConfigurationAndPlatformApiRemoteApiDescriptorImpl).setConfigurationAndPlatform(configuration, platform)

  /**
   * Defers to the interface's default resolve through the explicit super qualifier.
   */
  override fun resolve(kernel: Kernel, remoteApiDescriptor: RemoteApiDescriptor<SolutionConfigurationAndPlatformApi>): SolutionConfigurationAndPlatformApi = super<SolutionConfigurationAndPlatformService>.resolve(kernel, remoteApiDescriptor)
}
