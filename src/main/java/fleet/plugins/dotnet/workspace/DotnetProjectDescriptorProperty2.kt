/*
 * Holds a second reference to the descriptor property of DotnetProjectPropertiesEntity, the same
 * as the first.
 */
package fleet.plugins.dotnet.workspace

import fleet.plugins.dotnet.common.entities.DotnetProjectPropertiesEntity

internal val dotnetProjectDescriptorProperty2 = DotnetProjectPropertiesEntity::descriptor
