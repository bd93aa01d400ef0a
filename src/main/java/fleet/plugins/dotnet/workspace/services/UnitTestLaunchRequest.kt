package fleet.plugins.dotnet.workspace.services

import kotlinx.serialization.Serializable

/**
 * The tests to run: an empty filter string means the filter is not set.
 */
@Serializable
class UnitTestLaunchRequest(
  val debug: Boolean,
  val path: String,
  val namespace: String,
  val category: String,
  val testId: String,
  val targetFramework: String,
  val provider: String,
  val items: Array<UnitTestItem>,
  val list: Boolean,
  val groupings: List<String>,
  val pathType: String?,
)
