/*
 * Serializable status values for a single unit test item.
 */
package fleet.plugins.dotnet.workspace.services

import kotlinx.serialization.Serializable

@Serializable
enum class UnitTestItemStatus { Success, Failed, Running, Aborted, Ignored, Inconclusive, Pending, None }
