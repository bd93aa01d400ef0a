package fleet.plugins.dotnet.workspace.services

import kotlinx.serialization.Serializable

/**
 * The active solution configuration (null when none) among its [options].
 */
@Serializable
data class SolutionConfiguration(val active: String?, val options: List<String>)

/**
 * The active solution platform (null when none) among its [options].
 */
@Serializable
data class SolutionPlatform(val active: String?, val options: List<String>)
