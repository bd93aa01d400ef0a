/*
 * Makes the unit-tests launcher API a service entity that can be stored and resolved.
 */
package fleet.plugins.dotnet.workspace.services

import com.jetbrains.rhizomedb.Ident

import fleet.common.topology.ServiceEntity
import fleet.rpc.Rpc

@Ident("fleet.plugins.dotnet.workspace.services.DotnetUnitTestsApi")
@Rpc
interface DotnetUnitTestsService : ServiceEntity<DotnetUnitTestsApi>, DotnetUnitTestsApi
