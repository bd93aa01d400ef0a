package fleet.plugins.dotnet.common

import fleet.api.SourcePosition
import kotlinx.serialization.Serializable

/**
 * Test tree node metadata: where the test is in the source.
 */
@Serializable
data class DotnetUnitTestTreeNodePayload(val location: SourcePosition)
