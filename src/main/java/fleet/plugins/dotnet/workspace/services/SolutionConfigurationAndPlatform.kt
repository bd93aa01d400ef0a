/*
 * Pairs a solution configuration with a platform as one serializable value.
 */
package fleet.plugins.dotnet.workspace.services

import kotlinx.serialization.Serializable

@Serializable
data class SolutionConfigurationAndPlatform(
  val configuration: SolutionConfiguration,
  val platform: SolutionPlatform,
)
