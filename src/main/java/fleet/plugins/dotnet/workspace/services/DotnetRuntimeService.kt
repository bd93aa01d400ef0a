package fleet.plugins.dotnet.workspace.services

import com.jetbrains.rhizomedb.Ident

import fleet.common.topology.ServiceEntity
import fleet.rpc.Rpc

/**
 * Service entity that is also used as the interface for rpc communication.
 */
@Rpc
@Ident("fleet.plugins.dotnet.workspace.services.DotnetRuntimeApi")
interface DotnetRuntimeService : ServiceEntity<DotnetRuntimeApi>, DotnetRuntimeApi
