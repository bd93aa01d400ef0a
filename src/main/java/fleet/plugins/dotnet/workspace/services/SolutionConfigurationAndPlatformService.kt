/*
 * Makes the remote API a service entity, so one type both describes the service and serves its
 * calls.
 */
package fleet.plugins.dotnet.workspace.services

import com.jetbrains.rhizomedb.Ident

import fleet.common.topology.ServiceEntity
import fleet.rpc.Rpc

@Ident(ident = "fleet.plugins.dotnet.workspace.services.SolutionConfigurationAndPlatformApi")
@Rpc
interface SolutionConfigurationAndPlatformService : ServiceEntity<SolutionConfigurationAndPlatformApi>, SolutionConfigurationAndPlatformApi
