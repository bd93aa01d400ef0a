/*
 * Carries the path, namespace and category strings as one serializable value with data-class
 * equality.
 */
package fleet.plugins.dotnet.workspace.services

import kotlinx.serialization.Serializable

@Serializable
data class UnitTestItem(val path: String, val namespace: String, val category: String)
