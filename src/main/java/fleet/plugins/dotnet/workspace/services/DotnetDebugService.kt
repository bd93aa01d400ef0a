/*
 * Joins the debug API and a service entity in one type, identified by the API's qualified name.
 */
package fleet.plugins.dotnet.workspace.services

import com.jetbrains.rhizomedb.Ident

import fleet.common.topology.ServiceEntity
import fleet.rpc.Rpc

@Rpc
@Ident("fleet.plugins.dotnet.workspace.services.DotnetDebugApi")
interface DotnetDebugService : ServiceEntity<DotnetDebugApi>, DotnetDebugApi
