package fleet.plugins.dotnet.workspace.services

import fleet.api.FileAddress
import kotlinx.serialization.Serializable

/**
 * A dotnet CLI executable found by the backend.
 */
@Serializable
data class DotnetCli(val path: FileAddress)
