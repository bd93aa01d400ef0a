/*
 * Database-backed entity for DotnetRuntimeService. Its four service properties are read and
 * written through attribute ids held in DotnetRuntimeServiceGeneratedSchema. Each API method is
 * forwarded to an implementation that is resolved with the kernel taken from the calling
 * coroutine's context and DotnetRuntimeServiceRemoteApiDescriptorImpl. No resolved instance is
 * kept in a field, so every call resolves again.
 */
package fleet.plugins.dotnet.workspace.services

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.kernel.getKernel

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.flow.Flow

class DotnetRuntimeServiceGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: DotnetRuntimeServiceGeneratedSchema) :
        BaseEntity(eid, DotnetRuntimeService::class, initialized), DotnetRuntimeService {
        /**
         * Resolution runs on every call with whatever kernel the caller's coroutine context
         * carries. The result is then returned unchanged.
         */
        override suspend fun discoverMsBuilds(): List<MsBuildDescriptor> {
                return resolve(getKernel(coroutineContext), DotnetRuntimeServiceRemoteApiDescriptorImpl).discoverMsBuilds()
        }

        override suspend fun discoverDotnetCli(): List<DotnetCli> {
                return resolve(getKernel(coroutineContext), DotnetRuntimeServiceRemoteApiDescriptorImpl).discoverDotnetCli()
        }

        override suspend fun getActiveDotnetCli(): DotnetCli? {
                return resolve(getKernel(coroutineContext), DotnetRuntimeServiceRemoteApiDescriptorImpl).getActiveDotnetCli()
        }

        override suspend fun getActiveMsBuild(): MsBuildDescriptor? {
                return resolve(getKernel(coroutineContext), DotnetRuntimeServiceRemoteApiDescriptorImpl).getActiveMsBuild()
        }

        override suspend fun subscribeChanges(): Flow<Unit> {
                return resolve(getKernel(coroutineContext), DotnetRuntimeServiceRemoteApiDescriptorImpl).subscribeChanges()
        }
        
        /**
         * RTget returns an untyped value that is cast to UID, so a stored value of another type,
         * or null, makes the getter throw.
         */
        override var uid: fleet.util.UID
                get() = RTget(this, entitySchema.uidAttr) as fleet.util.UID
                set(value) {
                    // The setter writes through the same attribute id the getter reads, so the two
                    // always refer to one stored value.
                    RTset(this, entitySchema.uidAttr, value)
                }
        
        override var api: kotlin.String
                get() = RTget(this, entitySchema.apiAttr) as kotlin.String
                set(value) {
                    RTset(this, entitySchema.apiAttr, value)
                }
        
        /**
         * provider is non-null, so, like uid and api, its getter throws if the stored value is
         * null.
         */
        override var provider: fleet.common.topology.ServiceProviderEntity
                get() = RTget(this, entitySchema.providerAttr) as fleet.common.topology.ServiceProviderEntity
                set(value) {
                    RTset(this, entitySchema.providerAttr, value)
                }
        
        /**
         * Unlike the other three properties, sourceOfTruth is nullable. Null is therefore a valid
         * value to store and to read back.
         */
        override var sourceOfTruth: fleet.common.topology.ServiceEntity2?
                get() = RTget(this, entitySchema.sourceOfTruthAttr) as fleet.common.topology.ServiceEntity2?
                set(value) {
                    RTset(this, entitySchema.sourceOfTruthAttr, value)
                }
    }
