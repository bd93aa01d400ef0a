/*
 * Declares one shared service entity per plug-in RPC API. Each interface extends both
 * ServiceEntity of its API and the API itself, so the entity's own type exposes the API's methods.
 */
package fleet.plugins.dotnet.common.services

import com.jetbrains.rhizomedb.Ident
import fleet.common.topology.ServiceEntity
import fleet.plugins.dotnet.common.api.ActiveSolutionApi
import fleet.plugins.dotnet.common.api.DotnetBackendControllerApi
import fleet.plugins.dotnet.common.api.DotnetBuildApi
import fleet.plugins.dotnet.common.api.DotnetOpenedDocumentStateApi
import fleet.plugins.dotnet.common.api.DotnetProjectApi
import fleet.plugins.dotnet.common.api.DotnetRunApi
import fleet.plugins.dotnet.common.api.UnitySolutionTrackerApi
import fleet.rpc.Rpc

// Service entities: each ident is its api's name, the name the api is registered under.

@Rpc
@Ident("fleet.plugins.dotnet.common.api.ActiveSolutionApi")
interface ActiveSolutionService : ServiceEntity<ActiveSolutionApi>, ActiveSolutionApi

@Rpc
@Ident("fleet.plugins.dotnet.common.api.DotnetBuildApi")
interface DotnetBuildService : ServiceEntity<DotnetBuildApi>, DotnetBuildApi

/**
 * Type of the owner field of DotnetProjectPropertiesEntity, the service whose reports set those
 * properties.
 */
@Rpc
@Ident("fleet.plugins.dotnet.common.api.DotnetProjectApi")
interface DotnetProjectService : ServiceEntity<DotnetProjectApi>, DotnetProjectApi

@Rpc
@Ident("fleet.plugins.dotnet.common.api.DotnetRunApi")
interface DotnetRunService : ServiceEntity<DotnetRunApi>, DotnetRunApi

/**
 * Holds the API whose flow gives the text of each backend exception.
 */
@Rpc
@Ident("fleet.plugins.dotnet.common.api.DotnetBackendControllerApi")
interface DotnetBackendControllerService : ServiceEntity<DotnetBackendControllerApi>, DotnetBackendControllerApi

/**
 * Type of the producer field of DotnetDocumentStateEntity.
 */
@Rpc
@Ident("fleet.plugins.dotnet.common.api.DotnetOpenedDocumentStateApi")
interface DotnetOpenedDocumentStateService : ServiceEntity<DotnetOpenedDocumentStateApi>, DotnetOpenedDocumentStateApi

/**
 * Type of the tracker that a UnitySolutionMarkerEntity points to.
 */
@Rpc
@Ident("fleet.plugins.dotnet.common.api.UnitySolutionTrackerApi")
interface UnitySolutionTrackerService : ServiceEntity<UnitySolutionTrackerApi>, UnitySolutionTrackerApi
